/*
 * Tests EnterNameActivity under Robolectric. launch() builds the activity from sign-in extras, and
 * two extension properties fetch the name field and the register button. The tests cover the
 * register button's enabling rules and length limit, the data handed to TellUsAboutYouActivity,
 * prefilling from QR-code login config, the back path, and avatar picking through GalleryActivity
 * with pick(). A last test runs a full sign-up against StandInServer that ends on MainActivity.
 */
package com.belmerix.gp920beta

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.belmerix.GP920Application
import com.belmerix.R
import com.belmerix.gp920beta.authorization.AccountStatus
import com.belmerix.gp920beta.database.ConfigurationService
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.gp920beta.utilities.AvatarImageView
import com.belmerix.gp920beta.utilities.Profile
import com.belmerix.standin.StandIn.awaitIdle
import com.belmerix.standin.StandInServer
import com.belmerix.ui.module.launcherScreen.LauncherScreenActivity
import com.belmerix.ui.module.main.MainActivity
import com.belmerix.ui.module.tell_us_about_you.TellUsAboutYouActivity
import com.belmerix.ui.module.tell_us_about_you.model.IntentTellUsAboutYouData
import com.tangxiaolv.telegramgallery.GalleryActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class EnterNameActivityTest {

    /** As LoginOrRegisterActivity starts it for an account not registered yet. */
    private fun launch(): EnterNameActivity {
        // These extras come back in later assertions: the account and national number on the back
        // path, and the dial code and verify code inside IntentTellUsAboutYouData.
        val intent = Intent(GP920Application.getInstance(), EnterNameActivity::class.java)
            .putExtra("account", "0912345678").putExtra("dialCode", 886)
            .putExtra("nationalNumber", 912345678L).putExtra("verifyCode", "123456")
        return Robolectric.buildActivity(EnterNameActivity::class.java, intent).setup().get()
    }

    private val EnterNameActivity.name get() = findViewById<EditText>(R.id.editEnterNameYourName)
    private val EnterNameActivity.register get() = findViewById<Button>(R.id.btnEnterNameRegister)

    @Test
    fun registerOnlyForANonBlankNameOfAtMost45Characters() {
        // Register starts disabled because the field is empty, and whitespace alone still counts
        // as blank.
        val activity = launch()
        assertFalse(activity.register.isEnabled)
        activity.name.setText("   ")
        assertFalse(activity.register.isEnabled)
        activity.name.setText("Amy")
        assertTrue(activity.register.isEnabled)
        activity.name.setText("")
        assertFalse(activity.register.isEnabled)
        // Fifty characters are cut to 45, so the field's own length limit enforces the maximum,
        // not the button.
        activity.name.setText("x".repeat(50))
        assertEquals(45, activity.name.text.length)
    }

    @Test
    fun registerHandsTheTrimmedNameAndTheSignInExtrasOn() {
        val activity = launch()
        // The spaces on both sides must be dropped before the name is passed on.
        activity.name.setText("  Amy  ")
        activity.register.performClick()

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(TellUsAboutYouActivity::class.java.name, next.component!!.className)
        // assertEquals compares with equals, so every field must match, including the dial code,
        // national number and verify code from launch().
        assertEquals(IntentTellUsAboutYouData("0912345678", "Amy", 886, 912345678L, "123456", "", ""),
            next.getSerializableExtra("data"))
        assertFalse(activity.name.isEnabled)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aQrCodeLoginNameIsPrefilled() {
        val config = GP920Application.getSqLiteDatabaseManager().provideConfigurationService()
        // Both config keys are written before launch so they are already present when the activity
        // is set up.
        config.setConfig("qrCodeLogin", "isQRCodeLoginHaveValue", "1")
        config.setConfig("qrCodeLogin", "qrCodeLoginName", "Bob")
        val activity = launch()
        assertEquals("Bob", activity.name.text.toString())
        assertTrue(activity.register.isEnabled)
    }

    @Test
    fun backReturnsToSignInAsANewUser() {
        val activity = launch()
        // Back starts LoginOrRegisterActivity instead of only finishing, passing newUser true and
        // the original account extras.
        activity.onBackPressed()
        val back = shadowOf(activity).nextStartedActivity
        assertEquals(LoginOrRegisterActivity::class.java.name, back.component!!.className)
        assertTrue(back.getBooleanExtra("newUser", false))
        assertEquals("0912345678", back.getStringExtra("account"))
        assertEquals(912345678L, back.getLongExtra("nationalNumber", 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPickedPictureReplacesTheAvatarAndAnUnreadableOneRestoresTheDefault() {
        ShadowBitmapFactory.setAllowInvalidImageData(false) // as on a device: no bitmap from data that is no image
        val activity = launch()
        val pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        // a.png is a real 20x30 image and b.jpg holds text; the loop below picks them as gallery
        // positions 0 and 1.
        ImageIO.write(BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", File(pictures, "a.png"))
        File(pictures, "b.jpg").writeText("not a picture")
        val avatar = activity.findViewById<AvatarImageView>(R.id.avatarImgEnterNamePhoto)
        // The default avatar's size is the expected result after the unreadable file is picked.
        val default = BitmapFactory.decodeResource(activity.resources, R.drawable.ic_initial_avatar)
        fun shownSize() = (avatar.drawable as BitmapDrawable).bitmap.let { it.width to it.height }

        // Position 0 must show the 20x30 bitmap. Position 1 must then bring back the default
        // drawable's size, so a failed decode resets the avatar.
        for ((position, size) in listOf(0 to (20 to 30), 1 to (default.width to default.height))) {
            activity.pick(position)
            assertEquals(size, shownSize())
        }
    }

    /** Taps the camera and the gallery's entry at position. */
    private fun EnterNameActivity.pick(position: Int) {
        // Tapping the camera must start an activity for result, and the gallery is built from that
        // same intent.
        findViewById<View>(R.id.imgEnterNameCamera).performClick()
        val open = shadowOf(this).nextStartedActivityForResult
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, open.intent).setup().get()
        (gallery.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView).performItemClick(null, position, 0)
        // Feeds the gallery's result code and intent back to the activity as the answer to the
        // original request.
        shadowOf(this).receiveResult(open.intent, shadowOf(gallery).resultCode, shadowOf(gallery).resultIntent)
    }

    @Test
    fun anUnknownAccountSignsUpWithItsPictureThroughTheServerAndLandsSignedInOnHome() = StandInServer.start().use { server ->
        NetworkController.getInstance().setBaseUrl(server.url())
        val launcher = Robolectric.buildActivity(LauncherScreenActivity::class.java).setup().get()
        // Each screen is built from the intent the previous one started, following the flow from
        // launcher to login, name entry, about-you and home.
        val login = Robolectric.buildActivity(LoginOrRegisterActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        login.findViewById<EditText>(R.id.editLoginOrRegisterAccount).setText("0987654321")
        login.findViewById<View>(R.id.btnLoginOrRegisterSignIn).performClick()
        // awaitIdle lets the server round trip finish before the next started activity is read.
        awaitIdle()
        val enterName = Robolectric.buildActivity(EnterNameActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        enterName.name.setText("Amy")
        val picture = File(enterName.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "me.png")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture)
        enterName.pick(0)
        enterName.register.performClick()
        val about = Robolectric.buildActivity(TellUsAboutYouActivity::class.java, shadowOf(enterName).nextStartedActivity).setup().get()
        assertEquals("Name: Amy", about.findViewById<TextView>(R.id.textTellUsAboutYouName).text.toString())
        about.findViewById<View>(R.id.btnTellUsAboutYouContinue).performClick()
        awaitIdle()

        // uidOf gives the server's id for the account, which exists only once the sign-up has
        // reached the server.
        assertEquals(server.uidOf("0987654321")!!.toLong(), Profile.getInstance(null).uid)
        assertEquals("Amy", Profile.getInstance(null).name)
        assertTrue(AccountStatus.getInstance(about).isLogin())
        assertEquals(MainActivity::class.java.name, shadowOf(about).nextStartedActivity.component!!.className)
        // A further wait lets pending work finish after MainActivity is started, including the
        // avatar upload checked below.
        awaitIdle()
        val uid = server.uidOf("0987654321")
        // The server must hold exactly the picked file's bytes, and the avatar key it issued must
        // be stored in the profile config section.
        assertArrayEquals(picture.readBytes(), server.avatar(uid))
        assertEquals(server.avatarKey(uid), ConfigurationService.getInstance().getConfig(about.getString(R.string.config_section_profile),
            about.getString(R.string.config_name_profile_avatar_key), ""))
    }
}
