package com.belmerix.utils

object SupportChannel {
    /** Each support channel's page on the server is found by its index. */
    enum class Status(val index: Int) {
        ControlChannel(0), Marketing(1)
    }
}
