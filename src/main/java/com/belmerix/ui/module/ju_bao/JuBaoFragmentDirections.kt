/*
 * Gives JuBaoFragment's navigation action to the feedback screen as NavDirections carrying only
 * the action id, with no arguments.
 */
package com.belmerix.ui.module.ju_bao

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.belmerix.R

class JuBaoFragmentDirections private constructor() {
  companion object {
    fun actionNavigationJuBaoFragmentToNavigationFeedbackFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_navigationJuBaoFragment_to_navigationFeedbackFragment)
  }
}
