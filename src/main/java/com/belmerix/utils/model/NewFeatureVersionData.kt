/*
 * Carries one version's notes and tap target; it is Serializable so that it fits in a Bundle.
 */
package com.belmerix.utils.model

import com.belmerix.utils.NewFeatureIntentTarget
import java.io.Serializable

data class NewFeatureVersionData(
    val version: String,
    val content: String,
    val target: NewFeatureIntentTarget
) : Serializable
