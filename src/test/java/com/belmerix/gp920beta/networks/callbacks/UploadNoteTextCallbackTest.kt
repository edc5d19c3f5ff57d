/*
 * Uploads a note for a static key through NetworkController.uploadNoteText and reads back its
 * is_synced flag. The server holds a single record, k1. Invalid JSON, a 502 and a key the server
 * lacks each leave the flag at 0, and the unknown key also shows up in the server's Slack posts.
 * Only an answer without a fault sets the flag to 1 and stores exactly one note, for k1.
 */
package com.belmerix.gp920beta.networks.callbacks

import com.belmerix.GP920Application
import com.belmerix.gp920beta.database.dao.NoteDAO
import com.belmerix.gp920beta.models.NoteEntity
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.standin.StandIn
import com.belmerix.standin.StandIn.UID
import com.belmerix.standin.StandIn.awaitIdle
import com.belmerix.standin.StandIn.record
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadNoteTextCallbackTest {

    @Test
    fun theNoteIsMarkedSyncedOnlyWhenTheServerAnswersSuccess() {
        StandIn.start().use { server ->
            server.addRecord(UID.toString(), record("k1", "20240501080000", 101))
            val notes = NoteDAO(GP920Application.getInstance())
            fun upload(key: String, fault: Int = 0): Int {
                // The note is saved with flag 0 before each upload, so the value read back comes
                // from this upload.
                val note = NoteEntity(key, "after lunch", 0).also { notes.saveNote(it) }
                // failNext sets the status and body of the server's next answer only.
                if (fault != 0) server.failNext(fault, "not json")
                NetworkController.getInstance().uploadNoteText(note)
                awaitIdle()
                return notes.getNote(key).is_synced
            }

            assertEquals(0, upload("k1", fault = 200))   // invalid JSON
            assertEquals(0, upload("k1", fault = 502))   // non-2xx
            assertEquals(0, upload("unknown"))           // FAIL: the server holds no such record
            assertTrue(server.slackPosts().any { it.text.contains("no record unknown") })
            assertEquals(1, upload("k1"))
            assertEquals(listOf("k1"), server.notes().map { it["staticKey"].asString })
        }
    }
}
