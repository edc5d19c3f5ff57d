package com.belmerix.ui.module.overView.beforeOverView

interface BeforeOverViewContract {

    interface View {
        fun setAchievementDays(days: Int, downloadData: Boolean)
        fun setFluctuationDays(days: Int, downloadData: Boolean)
    }

    interface Presenter {
        /**
         * Page 0 is the achievement chart, page 1 the fluctuation chart. A day count of 0 is the
         * custom range.
         */
        fun switchMonitoringDays(position: Int, days: Int, downloadData: Boolean)
    }
}
