package com.belmerix.ui.module.ju_bao

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.belmerix.R
import com.belmerix.standin.StandIn
import com.belmerix.standin.StandIn.awaitIdle
import com.belmerix.standin.StandInServer
import com.belmerix.ui.module.support.ServiceInfoSupportActivity
import com.belmerix.utils.CountryConfig
import com.belmerix.utils.Logger
import com.belmerix.utils.LoggerType
import com.google.gson.JsonParser
import java.io.File
import net.lingala.zip4j.ZipFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class JuBaoActivityTest {

    /**
     * Holds the fetched zip and its extracted files, and JUnit deletes it after each test.
     */
    @get:Rule
    val temp = TemporaryFolder()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandIn.start()
        // Writes a Debug log entry before each test, and the first test expects Debug.log inside
        // the log archive.
        Logger.appendLog(LoggerType.Debug, "test", "before feedback")
    }

    @After
    fun tearDown() = server.close()

    /** Starts JuBaoActivity the way another screen of the app does, through its companion. */
    private fun launch(start: (Activity) -> Unit): JuBaoActivity {
        val from = Robolectric.buildActivity(ServiceInfoSupportActivity::class.java).setup().get()
        start(from)
        return Robolectric.buildActivity(JuBaoActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun JuBaoActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Ticking the checkbox makes Send open an email dialog, whose own send button continues.
     * Without an email, Send goes on directly. awaitIdle then waits for the requests and runs
     * their main-thread callbacks.
     */
    private fun JuBaoActivity.sendFeedback(text: String, email: String? = null) {
        findViewById<EditText>(R.id.editFeedback).setText(text)
        if (email != null) findViewById<View>(R.id.checkboxFeedback).performClick()
        click(R.id.btnSend)
        if (email != null) {
            val emailDialog = ShadowDialog.getLatestDialog()
            emailDialog.findViewById<EditText>(R.id.editFeedbackEmail).setText(email)
            emailDialog.findViewById<View>(R.id.btnFeedbackEmailSend).performClick()
            idle()
        }
        awaitIdle()
    }

    private fun shownDialogTitle(): CharSequence =
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textSubTitleDialogTitle).text

    @Test
    fun feedbackFromMeIsUploadedWithTheLogsThenTheActivityFinishes() {
        val activity = launch { JuBaoActivity.intentFromMeFragment(it) }

        activity.sendFeedback("The meter does not sync", email = "me@example.com")

        // Exactly one host-info request is made. Its areaCode follows the country setting: TW
        // here, and GLOBAL once setIso2 is given AU in the next test.
        val hostRequest = server.received("api/uploadHostInfo").single()
        assertEquals("TW", hostRequest["areaCode"].asString)
        // The upload holds user_info.json and a log zip whose name starts with user 42. That inner
        // zip is encrypted and contains Debug.log and gp920.db.
        val upload = temp.newFile("upload.zip").apply { writeBytes(server.upload(hostRequest["fileName"].asString)) }
        val names = ZipFile(upload).fileHeaders.map { it.fileName }
        val out = temp.newFolder()
        ZipFile(upload).extractAll(out.path)
        val userInfo = JsonParser.parseString(File(out, "user_info.json").readText()).asJsonObject
        assertEquals("The meter does not sync", userInfo["feedback"].asString)
        assertEquals("me@example.com", userInfo["email"].asString)
        assertTrue(userInfo["contactMe"].asBoolean)
        val logZip = ZipFile(File(out, names.single { it.startsWith("GP920_Log_42_") }))
        assertTrue(logZip.isEncrypted)
        assertTrue(logZip.fileHeaders.map { it.fileName }.containsAll(listOf("Debug.log", "gp920.db")))

        assertEquals(activity.getString(R.string.upload_success_title), shownDialogTitle())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnSubTitleDialogPositive).performClick()
        // Pressing the success dialog's positive button finishes the screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRefusedUploadShowsTheFailureDialog() {
        CountryConfig.getInstance().setIso2("AU")
        // setUploadLimit(1) makes the server refuse the file, so server.upload returns null for
        // its name and the failure title is shown.
        server.setUploadLimit(1)
        val activity = launch { JuBaoActivity.intentFromMeFragment(it) }

        activity.sendFeedback("Crash on start")

        val hostRequest = server.received("api/uploadHostInfo").single()
        assertEquals("GLOBAL", hostRequest["areaCode"].asString)
        assertNull(server.upload(hostRequest["fileName"].asString))
        assertEquals(activity.getString(R.string.upload_fail_title), shownDialogTitle())
    }

    @Test
    fun leavingWithUnsentTextAsksFirst() {
        val activity = launch { JuBaoActivity.intentFromMeFragment(it) }
        activity.findViewById<EditText>(R.id.editFeedback).setText("half written")

        // Going back with unsent text opens a confirm dialog and keeps the screen open. Its
        // negative button finishes the screen without sending any host-info request.
        activity.click(R.id.imgServiceToolBarBack)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.message_has_not_been_sent), shadowOf(dialog).message)
        assertFalse(activity.isFinishing)

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertTrue(server.received("api/uploadHostInfo").isEmpty())
    }

    @Test
    fun theDefaultLaunchStartsOnTheServiceScreenAndTheUploadButtonOpensFeedback() {
        val activity = launch { JuBaoActivity.intent(it) }
        val title = activity.findViewById<TextView>(R.id.textServiceToolBarTitle)
        val uploadLog = activity.findViewById<View>(R.id.imgServiceToolBarUploadLog)
        assertEquals(activity.getString(R.string.service), title.text)
        // The plain intent starts on the service screen, with JuBaoFragment as the only child of
        // the container fragment.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainerJuBaoContainerView)!!.childFragmentManager.fragments.single() is JuBaoFragment)

        // The upload-log button switches to the feedback page: the title changes, the button
        // hides, and Send is disabled while no text is entered.
        activity.click(R.id.imgServiceToolBarUploadLog)
        assertEquals(activity.getString(R.string.update_log_title), title.text)
        assertEquals(View.GONE, uploadLog.visibility)
        assertFalse(activity.findViewById<View>(R.id.btnSend).isEnabled)

        // Leaving feedback that was not opened from Me goes back to the service screen.
        activity.click(R.id.imgServiceToolBarBack)
        assertEquals(activity.getString(R.string.service), title.text)
        assertEquals(View.VISIBLE, uploadLog.visibility)
        assertFalse(activity.isFinishing)
    }
}
