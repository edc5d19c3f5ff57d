/*
 * Tests that the log upload thread sends the zipped logs with a message and broadcasts whether the
 * send worked.
 */
package com.belmerix.utils

import com.belmerix.GP920Application
import com.belmerix.standin.StandIn
import com.belmerix.standin.StandIn.awaitIdle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class UploadLogToSlackTest {

    private fun send(msg: String) {
        // start() then join() waits for the thread to finish before awaitIdle() and the checks.
        UploadLogToSlack(GP920Application.getInstance(), msg, false).apply { start(); join() }
        awaitIdle()
    }

    @Test
    fun theZippedLogsReachSlackAndTheOutcomeIsReported() {
        // Appending to the API log gives the zip one file, API.log.
        Logger.appendLog(LoggerType.API, "T", "hello log")
        StandIn.Events().use { events ->
            StandIn.start().use { server ->
                send("token renewal failed")
                // With the server up, exactly one post arrives, carrying the message and the zip.
                val post = server.slackPosts().single()
                assertEquals("token renewal failed", post.text)
                val names = ZipInputStream(post.file.inputStream()).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
                assertEquals(listOf("API.log"), names)
            }
            // The server is closed by now, so this send fails; the broadcasts arrive in order,
            // success then fail.
            send("server gone")
            assertEquals(listOf("com.belmerix.gp920.slack_send_success", "com.belmerix.gp920.slack_send_fail"), events.actions)
        }
    }
}
