/*
 * Unit tests of the coupon presenter against a view that records each callback as a string, so the
 * order and arguments of the calls are compared as one list.
 */
package com.belmerix.ui.module.point.pointDiscountCoupon

import org.junit.Assert.assertEquals
import org.junit.Test

class PointDiscountCouponPresenterTest {

    private class RecordingView : PointDiscountCouponContract.View {
        val calls = mutableListOf<String>()
        override fun setNetWorkPointRedeemStoreQuery(storeCode: String?, eventId: String?, eventItem: String?) {
            calls += "query $storeCode $eventId $eventItem"
        }
        override fun setPictureFileName(fileName: String, eventImage: String) { calls += "picture $fileName" }
        override fun showQrCodeStoreCodeNullMessage() { calls += "empty" }
        override fun goIntoRewardsWebView(url: String) { calls += "web $url" }
    }

    private val view = RecordingView()
    private val presenter = PointDiscountCouponPresenter(view)

    @Test
    fun pictureFileNameIsTheTextAfterTheLastSlash() {
        // The picture name is the text after the last slash, or the whole string when there is no
        // slash.
        presenter.checkEventImage("https://host/a/b/c.png")
        presenter.checkEventImage("plain.png")
        assertEquals(listOf("picture c.png", "picture plain.png"), view.calls)
    }

    @Test
    fun redeemNeedsStoreCodeEventIdAndItem() {
        presenter.checkQrCodeEventNotNull("S", "E", "I")
        // An empty event id gets the empty message instead of a query, as does the null event item
        // further down.
        presenter.checkQrCodeEventNotNull("S", "", "I")
        // The redeem URL adds /redeem to the given address, followed by the store code, event id,
        // item, language and a fixed appSource.
        presenter.checkQrCodeEventNotNullForCallback("https://d", "S", "E", "I", "en")
        presenter.checkQrCodeEventNotNullForCallback("https://d", "S", "E", null, "en")
        assertEquals(listOf(
            "query S E I",
            "empty",
            "web https://d/redeem?storeCode=S&eventId=E&eventItem=I&language=en&appSource=GP920",
            "empty"), view.calls)
    }
}
