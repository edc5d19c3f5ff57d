package com.belmerix.ui.module.overView.beforeOverView

class BeforeOverViewPresenter(private val view: BeforeOverViewContract.View) : BeforeOverViewContract.Presenter {

    override fun switchMonitoringDays(position: Int, days: Int, downloadData: Boolean) {
        when (position) {
            0 -> view.setAchievementDays(days, downloadData)
            1 -> view.setFluctuationDays(days, downloadData)
        }
    }
}
