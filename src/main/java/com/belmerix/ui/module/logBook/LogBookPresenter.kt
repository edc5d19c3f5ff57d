package com.belmerix.ui.module.logBook

/** Routes the tab tags of LogBookFragment ("ENTRIES", "PAIRS", "A1C", "KETONES") to its view. */
class LogBookPresenter(private val view: LogBookContract.View) {

    fun switchFragment(tag: String) {
        when (tag) {
            "ENTRIES" -> view.showEntriesFragment()
            "PAIRS" -> view.showPairsFragment()
            "A1C" -> view.showA1cFragment()
            "KETONES" -> view.showKetonesFragment()
        }
    }

    fun switchRefreshListView(tag: String) {
        when (tag) {
            "ENTRIES" -> view.refreshEntriesFragment()
            "PAIRS" -> view.refreshPairsFragment()
            "A1C" -> view.refreshA1cFragment()
            "KETONES" -> view.refreshKetonesFragment()
        }
    }

    /** Before the first page change the tag is "" while the readings tab is shown. */
    fun canDoRefreshIsTop(tag: String) {
        when (tag) {
            "", "ENTRIES" -> view.setEntriesFragmentIsTop()
            "PAIRS" -> view.setPairsFragmentIsTop()
            "A1C" -> view.setA1cFragmentIsTop()
            "KETONES" -> view.setKetonesFragmentIsTop()
        }
    }
}
