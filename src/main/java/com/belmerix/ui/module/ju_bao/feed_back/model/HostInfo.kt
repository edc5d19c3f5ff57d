package com.belmerix.ui.module.ju_bao.feed_back.model

/** Where a log zip is uploaded to, and the one-time token the upload must carry. */
data class HostInfo(val url: String, val token: String)
