/*
 * Provides a typed, argument-free NavDirections for the single action leading from the feedback
 * screen to the JuBao screen.
 */
package com.belmerix.ui.module.ju_bao.feed_back

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.belmerix.R

class FeedbackFragmentDirections private constructor() {
  companion object {
    fun actionNavigationFeedbackFragmentToNavigationJuBaoFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_navigationFeedbackFragment_to_navigationJuBaoFragment)
  }
}
