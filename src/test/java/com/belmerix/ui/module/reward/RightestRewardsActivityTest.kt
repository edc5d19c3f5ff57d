/*
 * Robolectric tests of the rewards activity opened with an event in its extras. Each test instance
 * starts a server that knows store "S". open() builds and sets up the activity with the event JSON
 * and then waits with awaitIdle(). The tests check the picture name, the message text and which
 * activity, if any, is started.
 */
package com.belmerix.ui.module.reward

import android.content.Intent
import android.widget.TextView
import com.belmerix.GP920Application
import com.belmerix.R
import com.belmerix.standin.StandIn
import com.belmerix.ui.module.support.web_view.SupportWebViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RightestRewardsActivityTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own server, which stop() closes.
     */
    private val server = StandIn.start().apply { addRedeemStore("S", "https://shop.test") }

    @After
    fun stop() = server.close()

    private fun open(eventData: String) = Robolectric.buildActivity(RightestRewardsActivity::class.java,
        Intent(GP920Application.getInstance(), RightestRewardsActivity::class.java)
            .putExtra("EVENT_CODE", "point").putExtra("EVENT_DATA", eventData)).setup().get()
        .also { StandIn.awaitIdle() }

    private fun message(activity: RightestRewardsActivity) =
        activity.findViewById<TextView>(R.id.textRightestRewardsMessage).text.toString()

    @Test
    fun fullEventOpensTheStoresRedeemPage() {
        val activity = open("""{"storeCode":"S","eventId":"E","eventItem":"I","eventImage":"https://img.test/a/coupon.png"}""")

        assertEquals("coupon.png", activity.findViewById<TextView>(R.id.textRightestRewardsPicture).text.toString())
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(SupportWebViewActivity::class.java.name, web.component!!.className)
        // The redeem page opens in the support web view. Its address is the store's address
        // followed by /redeem, the event fields, the default locale's language and a fixed
        // appSource.
        assertEquals("https://shop.test/redeem?storeCode=S&eventId=E&eventItem=I&language=${Locale.getDefault().language}&appSource=GP920",
            web.getStringExtra("WEB_URL"))
    }

    @Test
    fun missingEventIdOrUnknownStoreOpensNoPage() {
        val missing = open("""{"storeCode":"S","eventItem":"I","eventImage":"coupon.png"}""")
        assertEquals(missing.getString(R.string.rightest_rewards_qr_code_store_code_null), message(missing))
        assertNull(shadowOf(missing).nextStartedActivity)
        // Without an event id the message is shown and the store lookup is never requested.
        assertEquals(0, server.received("api/pointRedeemStoreQuery").size)

        val unknown = open("""{"storeCode":"X","eventId":"E","eventItem":"I"}""")
        // An unknown store shows the text "no such store" and opens nothing.
        assertEquals("no such store", message(unknown))
        assertNull(shadowOf(unknown).nextStartedActivity)
    }
}
