/*
 * Uploads avatar files through NetworkController.uploadAvatar and checks the avatar key in the
 * profile config section, which is seeded with "old". A 503 keeps the key and sends the
 * maintenance event. A 200 with a body that is not JSON, and a plain text file, also keep it. Only
 * a good upload of the image file stores the key the server holds for UID.
 */
package com.belmerix.gp920beta.networks.callbacks.avatar

import com.belmerix.GP920Application
import com.belmerix.R
import com.belmerix.gp920beta.database.ConfigurationService
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.standin.StandIn
import com.belmerix.standin.StandIn.UID
import com.belmerix.standin.StandIn.awaitIdle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AvatarUpdCallbackTest {

    @Test
    fun theAvatarKeyIsStoredOnlyWhenTheServerAnswersSuccess() {
        val app = GP920Application.getInstance()
        val config = ConfigurationService.getInstance()
        val section = app.getString(R.string.config_section_profile)
        val name = app.getString(R.string.config_name_profile_avatar_key)
        fun key() = config.getConfig(section, name, "")
        config.setConfig(section, name, "old")
        // The event listener is opened before the server starts, so the event from the very first
        // upload is captured.
        StandIn.Events().use { events ->
            StandIn.start().use { server ->
                val png = File(app.cacheDir, "a.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10)) }
                val text = File(app.cacheDir, "a.txt").apply { writeText("not an image") }
                fun upload(file: File, fault: Int = 0) {
                    if (fault != 0) server.failNext(fault, "<html/>")
                    NetworkController.getInstance().uploadAvatar(file)
                    awaitIdle()
                }

                upload(png, fault = 503)
                assertEquals("old", key())
                // Exactly one event, the maintenance action, follows the 503.
                assertEquals(listOf("com.belmerix.gp920.remote_server_in_maintenance"), events.actions)
                upload(png, fault = 200)
                // The text file goes up without a fault, yet the key still stays "old".
                upload(text)
                assertEquals("old", key())
                upload(png)
                assertEquals(server.avatarKey(UID.toString()), key())
            }
        }
    }
}
