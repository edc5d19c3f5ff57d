/*
 * Checks that LogBookPresenter routes each tab tag to the view methods for that tab. A fake view
 * records every call as an action word plus tag. For each of the four tags the presenter is asked
 * to show, refresh and check top, and the recorded calls must match that order exactly.
 */
package com.belmerix.ui.module.logBook

import org.junit.Assert.assertEquals
import org.junit.Test

class LogBookPresenterTest {

    private class RecordingView : LogBookContract.View {
        val calls = mutableListOf<String>()
        override fun showEntriesFragment() { calls += "show ENTRIES" }
        override fun showPairsFragment() { calls += "show PAIRS" }
        override fun showA1cFragment() { calls += "show A1C" }
        override fun showKetonesFragment() { calls += "show KETONES" }
        override fun refreshEntriesFragment() { calls += "refresh ENTRIES" }
        override fun refreshPairsFragment() { calls += "refresh PAIRS" }
        override fun refreshA1cFragment() { calls += "refresh A1C" }
        override fun refreshKetonesFragment() { calls += "refresh KETONES" }
        override fun setEntriesFragmentIsTop() { calls += "top ENTRIES" }
        override fun setPairsFragmentIsTop() { calls += "top PAIRS" }
        override fun setA1cFragmentIsTop() { calls += "top A1C" }
        override fun setKetonesFragmentIsTop() { calls += "top KETONES" }
    }

    @Test
    fun eachTagReachesItsOwnTab() {
        val view = RecordingView()
        val presenter = LogBookPresenter(view)
        val tags = listOf("ENTRIES", "PAIRS", "A1C", "KETONES")
        for (tag in tags) {
            presenter.switchFragment(tag)
            presenter.switchRefreshListView(tag)
            presenter.canDoRefreshIsTop(tag)
        }
        // before the first page change the tag is "" and the readings tab is the one shown
        presenter.canDoRefreshIsTop("")
        // The empty tag adds only a single top ENTRIES call and nothing else.
        assertEquals(tags.flatMap { listOf("show $it", "refresh $it", "top $it") } + "top ENTRIES", view.calls)
    }
}
