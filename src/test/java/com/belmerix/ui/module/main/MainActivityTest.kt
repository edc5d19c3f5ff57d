/*
 * Drives MainActivity under Robolectric against the StandIn server, with an account signed in and
 * profile settings and the TW country stored before each test. Every test launches through launch,
 * which records the controller for tearDown and idles the main looper, so work posted during
 * start-up has run before any assertion. Small extension helpers click a view and idle, check that
 * a fragment tag is added and not hidden, compare a label's colour with enterprise_blue, and pop
 * the next started activity's class name. The tests cover tab switching, the add menu,
 * notification intents, token discard and logout, the token-error log upload, the logbook tabs and
 * the launcher's routing.
 */
package com.belmerix.ui.module.main

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import com.belmerix.GP920Application
import com.belmerix.R
import com.belmerix.event.NetworkEvent
import com.belmerix.gp920beta.LoginOrRegisterActivity
import com.belmerix.gp920beta.authorization.AccountStatus
import com.belmerix.gp920beta.database.ConfigurationService
import com.belmerix.gp920beta.database.dao.GlucoseRecordDAO
import com.belmerix.database.entity.matterMost.MatterMostServerInfo
import com.belmerix.gp920beta.models.GlucoseRecordEntity
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.gp920beta.utilities.Profile
import com.belmerix.standin.StandIn
import com.belmerix.standin.StandInServer
import com.belmerix.ui.module.glucoseResultInformation.GlucoseResultInformationActivity
import com.belmerix.ui.module.inputHba1c.InputHbA1cActivity
import com.belmerix.ui.module.launcherScreen.LauncherScreenActivity
import com.belmerix.ui.module.logBook.LogBookFragment
import com.belmerix.ui.module.meFragment.MeFragment
import com.belmerix.ui.module.newGlucose.NewGlucoseResultActivity
import com.belmerix.ui.module.support.SupportFragment
import com.belmerix.ui.module.support.supportChannelWebView.SupportChannelWebViewActivity
import com.belmerix.utils.CountryConfig
import com.belmerix.utils.NotificationType
import com.belmerix.utils.TabType
import com.google.android.material.tabs.TabLayout
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * The Robolectric runner supplies the Android framework and the shadows reached through shadowOf.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Started afresh in setUp and closed in tearDown, so each test gets its own server, whose
     * received requests and Slack posts the tests read.
     */
    private lateinit var server: StandInServer
    /**
     * A getter, so each use fetches the application context of the current test run.
     */
    private val app get() = ApplicationProvider.getApplicationContext<GP920Application>()

    @Before
    fun setUp() {
        // Started first, so the server is already running for the sign-in and for every launch
        // that follows.
        server = StandIn.start()
        AccountStatus.signIn(app, StandIn.UID, "0912000111", "Tester")
        val config = ConfigurationService.getInstance()
        // Both profile settings are written before any test builds the activity, so every launch
        // starts from the same stored configuration.
        config.setConfig(app.getString(R.string.config_section_profile), app.getString(R.string.config_name_privacy_policy_accepted), "true")
        config.setConfig(app.getString(R.string.config_section_profile), app.getString(R.string.config_name_life_schedule), "7")
        // TW is the default country. Tests that switch to TH do it after their TW assertions, and
        // the next setUp sets TW again.
        CountryConfig.getInstance().setIso2("TW")
    }

    /**
     * Holds every controller made by launch, plus the one built by hand in the logout test, so
     * tearDown can shut down each of them.
     */
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /** Activities are stopped so that none stays on the (static) EventBus for later tests. */
    @After
    fun tearDown() {
        // runCatching lets teardown go on when a test has already destroyed its controller, as
        // discardedTokenClearsLocalDataAndRestartsTheLauncher does, and a lifecycle call then
        // throws.
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        // Closed only after every recorded activity has been shut down.
        server.close()
    }

    /**
     * setup() runs create, start, postCreate, resume and visible. The idle afterwards runs tasks
     * those steps posted, so views and fragments are settled when the test reads them.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it; idle() }

    /**
     * Runs every task queued on the main looper, because under Robolectric's paused looper posted
     * work waits until the test idles it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Upload threads zip the logs before they send; waits for the posts, then for their answers. */
    private fun awaitSlackPosts(count: Int) {
        // Polls every 10 ms for at most 10 s of wall time until the server holds count Slack
        // posts. On a timeout it simply returns, and the caller's assertions fail instead.
        val end = System.currentTimeMillis() + 10_000
        while (server.slackPosts().size < count && System.currentTimeMillis() < end) Thread.sleep(10)
        // Then waits until StandIn has finished answering, so the replies to those posts have also
        // been handled.
        StandIn.awaitIdle()
    }

    /**
     * Clicks and then idles, so the fragment transaction or activity start caused by the click has
     * happened before the caller asserts.
     */
    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * True only when a fragment with this tag exists, is added and is not hidden. A missing
     * fragment yields null, which the == true comparison turns into false.
     */
    private fun MainActivity.shown(tag: String) = supportFragmentManager.findFragmentByTag(tag)?.let { it.isAdded && !it.isHidden } == true

    /**
     * A bottom navigation label counts as selected when its current text colour equals the
     * enterprise_blue resource colour.
     */
    private fun MainActivity.blue(id: Int) = findViewById<TextView>(id).currentTextColor == ContextCompat.getColor(this, R.color.enterprise_blue)

    /**
     * Pops the next intent from the shadow's started-activity queue, so each call consumes one
     * entry. It is null once the queue is empty.
     */
    private fun MainActivity.nextStarted() = shadowOf(this).nextStartedActivity?.component?.className

    @Test
    fun opensOnOverviewAndEachTabShowsItsFragment() {
        val activity = launch().get()
        // A plain launch must open on the overview fragment, with the overview label shown as
        // selected.
        assertTrue(activity.shown(MainActivity.BEFORE_OVER_VIEW_TAG))
        assertTrue(activity.blue(R.id.tv_Main_Bottom_Navigation_OverView))
        // Each tab is clicked in turn: its fragment must show, its label must turn blue and the
        // overview label must lose that colour. The tag serves as the assertion message.
        listOf(R.id.tv_Main_Bottom_Navigation_LogBook to MainActivity.LOGBOOK_TAG,
            R.id.tv_Main_Bottom_Navigation_Bodysign to MainActivity.BODY_SIGN_TAG,
            R.id.tv_Main_Bottom_Navigation_Support to MainActivity.SUPPORT_TAG,
            R.id.tv_Main_Bottom_Navigation_AboutMe to MainActivity.ME_TAG).forEach { (tab, tag) ->
            activity.click(tab)
            assertTrue(tag, activity.shown(tag))
            assertTrue(tag, activity.blue(tab))
            assertFalse(tag, activity.blue(R.id.tv_Main_Bottom_Navigation_OverView))
        }
        // A launch with MAIN_TAB_TYPE set to ABOUT_ME must open straight on the Me fragment.
        val me = launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.MAIN_TAB_TYPE, TabType.ABOUT_ME)).get()
        assertTrue(me.shown(MainActivity.ME_TAG))
        // Of the five tab icons, only the About Me icon's GradientDrawable may have the
        // enterprise_blue fill, so the filtered list must hold that one id alone.
        assertEquals(listOf(R.id.img_Main_Bottom_Navigation_AboutMe), listOf(R.id.img_Main_Bottom_Navigation_OverView,
            R.id.img_Main_Bottom_Navigation_Logbook, R.id.img_Main_Bottom_Navigation_Bodysign, R.id.img_Main_Bottom_Navigation_Support,
            R.id.img_Main_Bottom_Navigation_AboutMe).filter {
            (me.findViewById<ImageView>(it).drawable as GradientDrawable).color?.defaultColor == ContextCompat.getColor(me, R.color.enterprise_blue)
        })
        // After TH becomes the country, a fresh launch must hide the body sign tab label as GONE.
        CountryConfig.getInstance().setIso2("TH")
        assertEquals(View.GONE, launch().get().findViewById<View>(R.id.tv_Main_Bottom_Navigation_Bodysign).visibility)
    }

    @Test
    fun addMenuOpensEachEntryWhereTheHealthDataPageIsOpen() {
        val activity = launch().get()
        activity.click(R.id.imgMainActivityToolBarManualAdd)
        // The toolbar add button must reveal the included health-data menu.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.includeMainActivityAddHealthData).visibility)
        // Each menu entry must start its own screen, and the test checks it through the
        // started-activity queue.
        activity.click(R.id.textIncludeAddHealthDataHbA1c)
        assertEquals(InputHbA1cActivity::class.java.name, activity.nextStarted())
        activity.click(R.id.imgMainActivityToolBarManualAdd)
        activity.click(R.id.textIncludeAddDataHealthGlucose)
        assertEquals(NewGlucoseResultActivity::class.java.name, activity.nextStarted())

        // With TH as the country, the same button leaves the menu GONE and directly starts
        // NewGlucoseResultActivity.
        CountryConfig.getInstance().setIso2("TH")
        val closed = launch().get()
        closed.click(R.id.imgMainActivityToolBarManualAdd)
        assertEquals(View.GONE, closed.findViewById<View>(R.id.includeMainActivityAddHealthData).visibility)
        assertEquals(NewGlucoseResultActivity::class.java.name, closed.nextStarted())
    }

    /**
     * Sends a new intent to the running activity through the controller, with broadcastType
     * holding the enum's value and any extras added by the lambda, then idles so the activity has
     * handled it.
     */
    private fun ActivityController<MainActivity>.notify(type: NotificationType, extras: Intent.() -> Unit = {}) {
        newIntent(Intent(app, MainActivity::class.java).putExtra("broadcastType", type.value).apply(extras))
        idle()
    }

    @Test
    fun notificationsOpenTheirTabOrScreen() {
        val controller = launch()
        val activity = controller.get()
        // A NEW_POCT_DATA notification must switch to the logbook, and CLINIC_RELATIONSHIP must
        // switch to the Me tab.
        controller.notify(NotificationType.NEW_POCT_DATA)
        assertTrue(activity.shown(MainActivity.LOGBOOK_TAG))
        controller.notify(NotificationType.CLINIC_RELATIONSHIP)
        assertTrue(activity.shown(MainActivity.ME_TAG))
        val me = activity.supportFragmentManager.findFragmentByTag(MainActivity.ME_TAG) as MeFragment
        // The CLINIC_RELATIONSHIP notification must also make the notice text in the Me fragment
        // VISIBLE.
        assertEquals(View.VISIBLE, me.requireView().findViewById<View>(R.id.textMeNotice).visibility)
        // A MatterMost server record for team t1 and channel c1 is stored first. The support body
        // must later read care_team_conversation formatted with t1, c1 and this record's p9.
        GP920Application.getDatabaseManager().saveMatterMostServerInfo(MatterMostServerInfo("t1", "c1", "chat", "tk", "p9"))
        controller.notify(NotificationType.MATTER_MOST_CLINIC) { putExtra("TEAM_ID", "t1").putExtra("CHANNEL_ID", "c1") }
        assertTrue(activity.supportFragmentManager.findFragmentByTag(MainActivity.SUPPORT_TAG) is SupportFragment)
        assertTrue(activity.shown(MainActivity.SUPPORT_TAG))
        val support = (activity.supportFragmentManager.findFragmentByTag(MainActivity.SUPPORT_TAG) as SupportFragment)
            .requireView().findViewById<TextView>(R.id.textPlainBody)
        val conversation = activity.getString(R.string.care_team_conversation, "t1", "c1", "p9")
        // The body text is filled in asynchronously, so the loop keeps idling the looper for up to
        // 5 s of wall time until the text matches.
        val end = System.currentTimeMillis() + 5000
        while (support.text != conversation && System.currentTimeMillis() < end) idle()
        assertEquals(conversation, support.text.toString())
        // Drains every intent started so far, so the next assertion sees only the activity that
        // CONTROL_CHANNEL starts.
        while (activity.nextStarted() != null) Unit
        controller.notify(NotificationType.CONTROL_CHANNEL)
        assertEquals(SupportChannelWebViewActivity::class.java.name, activity.nextStarted())
        // A glucose record stored with the key k1 lets a MATTER_MOST_CLINIC notification that
        // carries STATIC_KEY k1 open its result page.
        GlucoseRecordDAO(app).saveRecord(GlucoseRecordEntity(StandIn.UID, "GM700S-1", 110, "20261201080000", 0, 0, "k1", 0))
        controller.notify(NotificationType.MATTER_MOST_CLINIC) { putExtra("STATIC_KEY", "k1") }
        // generateSequence pops intents until it gets null, so exactly one activity may have
        // started, and it must be GlucoseResultInformationActivity.
        assertEquals(listOf(GlucoseResultInformationActivity::class.java.name), generateSequence { activity.nextStarted() }.toList())
    }

    @Test
    fun discardedTokenClearsLocalDataAndRestartsTheLauncher() {
        val controller = launch()
        // The activity must react to this broadcast action by restarting LauncherScreenActivity
        // with FLAG_ACTIVITY_CLEAR_TASK set in the intent's flags.
        app.sendBroadcast(Intent("com.belmerix.gp920.discard_token_finish"))
        idle()
        val started = shadowOf(controller.get()).nextStartedActivity
        assertEquals(LauncherScreenActivity::class.java.name, started.component?.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The activity is destroyed before the profile is checked, and the stored account must by
        // then be empty.
        controller.pause().stop().destroy()
        assertEquals("", Profile.getInstance(app).account)
    }

    @Test
    fun aStoredLogoutFlagRestartsTheLauncherWhenTheServerAnswersBeforeTheScreenStarts() {
        // The log-out flag is stored before the activity is created, so it is already set when
        // creation begins.
        ConfigurationService.getInstance().setConfig(app.getString(R.string.config_section_profile), app.getString(R.string.config_name_log_out), "true")
        // Only create() runs at this point, so the later lifecycle steps can be held back until
        // the server has answered.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).create()
        launched += controller
        val end = System.currentTimeMillis() + 5000
        // Sleeps in 5 ms steps for at most 5 s until the server has received a discardToken
        // request and NetworkController no longer reports itself busy.
        while ((server.received("api/discardToken").isEmpty() || NetworkController.getInstance().isBusy) && System.currentTimeMillis() < end) Thread.sleep(5)
        // The remaining lifecycle steps run only now, after the answer is in, and the launcher
        // must then be started with FLAG_ACTIVITY_NEW_TASK.
        controller.start().postCreate(null).resume().visible()
        idle()
        val started = shadowOf(controller.get()).nextStartedActivity
        assertEquals(LauncherScreenActivity::class.java.name, started.component?.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun tokenErrorUploadsTheLogThenLogsOut() {
        val activity = launch().get()
        // the start-up's firebase-token report is answered first, so its outcome can't end the token-error flow
        awaitSlackPosts(1)
        // A NetworkEvent with the send_reincarnation_failed action, posted on the default
        // EventBus, must bring up an AlertDialog. The test then presses its positive button.
        EventBus.getDefault().post(NetworkEvent().apply { action = "com.belmerix.gp920.send_reincarnation_failed" })
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Pressing the button must lead to a second Slack post, one whose text contains Token,
        // after which LauncherScreenActivity is started.
        awaitSlackPosts(2)
        StandIn.awaitIdle()
        assertTrue(server.slackPosts().any { it.text.contains("Token") })
        assertEquals(LauncherScreenActivity::class.java.name, activity.nextStarted())
    }

    @Test
    fun logbookTabsRefreshAndSwitch() {
        val activity = launch().get()
        activity.click(R.id.tv_Main_Bottom_Navigation_LogBook)
        val logbook = activity.supportFragmentManager.findFragmentByTag(MainActivity.LOGBOOK_TAG) as LogBookFragment
        val tabs = logbook.requireView().findViewById<TabLayout>(R.id.tabLogBook)
        // The logbook must show three tabs, in order: readings, between meals and HbA1c.
        assertEquals(listOf(R.string.tab_readings, R.string.tab_betweenMeals, R.string.hba1c).map(activity::getString),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val readings = logbook.requireView().findViewById<ListView>(R.id.listRecordList)
        // The readings list is empty at first. It must hold one row only after a glucose record is
        // saved and refreshLogbook has run.
        assertEquals(0, readings.adapter.count)
        GlucoseRecordDAO(app).saveRecord(GlucoseRecordEntity(StandIn.UID, "GM700S-1", 110, "20261201080000", 0, 0, "k1", 0))
        activity.refreshLogbook()
        idle()
        assertEquals(1, readings.adapter.count)
        // switchToHbA1cFragment must select the third tab, index 2.
        logbook.switchToHbA1cFragment()
        idle()
        assertEquals(2, tabs.selectedTabPosition)
    }

    @Test
    fun supportChannelPageLoadsItsUrl() {
        val page = Robolectric.buildActivity(SupportChannelWebViewActivity::class.java,
            Intent(app, SupportChannelWebViewActivity::class.java).putExtra("channelIndex", 1)).setup().get()
        // The WebView must load the server's base URL followed by support_channel/ and the
        // channelIndex extra, which is 1 here.
        assertEquals(server.url() + "support_channel/1",
            shadowOf(page.findViewById<WebView>(R.id.webViewSupportChannel)).lastLoadedUrl)
    }

    @Test
    fun start_signedInGoesHomeWithTheNotificationExtrasElseToSignIn() {
        // The notification bundle travels under the broadcast extra. For a signed-in user, the
        // launcher must start MainActivity with the same broadcastType as an int extra.
        val bundle = Bundle().apply { putInt("broadcastType", NotificationType.A1C_DATA.value) }
        val launcher = Robolectric.buildActivity(LauncherScreenActivity::class.java,
            Intent(app, LauncherScreenActivity::class.java).putExtra("broadcast", bundle)).setup().get()
        val home = shadowOf(launcher).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component?.className)
        assertEquals(NotificationType.A1C_DATA.value, home.getIntExtra("broadcastType", 0))

        // Overwrites the profile with uid 0 and empty strings, after which a new launcher must
        // start LoginOrRegisterActivity.
        Profile.getInstance(app).save(0, "", "")
        val signedOut = Robolectric.buildActivity(LauncherScreenActivity::class.java).setup().get()
        // takeIf gives null, so assertNotNull fails, when no activity was started or a different
        // class was started.
        assertNotNull(shadowOf(signedOut).nextStartedActivity.component?.className?.takeIf { it == LoginOrRegisterActivity::class.java.name })
    }
}
