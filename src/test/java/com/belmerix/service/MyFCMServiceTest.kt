/*
 * Feeds push messages to MyFCMService.onMessageReceived as the push service would deliver them: a
 * "message" text plus a "payload" JSON with a numeric type and a data array. Each test starts a
 * StandIn server, clears AccountStatus and sets up the service; tearDown waits for outstanding
 * requests before closing the server. The tests check each type's effect through the local
 * database, config sections, tray notifications, in-app broadcasts and server requests. until
 * polls for work that finishes off the main thread.
 */
package com.belmerix.service

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.belmerix.GP920Application
import com.belmerix.R
import com.belmerix.database.await
import com.belmerix.database.entity.Configuration
import com.belmerix.database.entity.follower.Follower
import com.belmerix.database.entity.follower.FollowerInviteLink
import com.belmerix.gp920beta.authorization.AccountStatus
import com.belmerix.gp920beta.database.dao.KeyDAO
import com.belmerix.standin.StandIn
import com.belmerix.standin.StandInServer
import com.belmerix.ui.module.launcherScreen.LauncherScreenActivity
import com.belmerix.utils.BroadcastMessageManager
import com.belmerix.utils.Logger
import com.belmerix.utils.LoggerType
import com.belmerix.utils.NotificationType
import com.belmerix.utils.NotificationType.*
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.zip.ZipInputStream

/** Push messages handed to MyFCMService as the push service hands them over. */
@RunWith(RobolectricTestRunner::class)
class MyFCMServiceTest {

    private val app = GP920Application.getInstance()
    /**
     * inAppBroadcasts counts this action.
     */
    private val inApp = "com.belmerix.gp920.receive_notification_inapp"
    private lateinit var server: StandInServer
    private lateinit var service: MyFCMService

    @Before
    fun setUp() {
        server = StandIn.start()
        // Dropping the cached account makes each test rebuild account state instead of reusing an
        // earlier test's.
        AccountStatus.clearInstance()
        service = Robolectric.setupService(MyFCMService::class.java)
    }

    @After
    fun tearDown() {
        // Waits for requests a push started, so closing the server does not cut them off.
        StandIn.awaitIdle()
        server.close()
    }

    private fun push(type: NotificationType, vararg data: JsonObject, message: String = "raw text") {
        val payload = JsonObject().apply {
            // type.value is the type's numeric code; the data objects become array elements in
            // argument order.
            addProperty("type", type.value)
            add("data", JsonArray().apply { data.forEach(::add) })
        }
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("message", message)
            putString("payload", payload.toString())
        }))
    }

    /**
     * Builds an object whose properties are all strings.
     */
    private fun obj(vararg pairs: Pair<String, String>) = JsonObject().apply { pairs.forEach { addProperty(it.first, it.second) } }

    private fun until(what: String, done: () -> Boolean) {
        // Polls for up to 10 seconds and fails with the given text if done never turns true. Each
        // round drains the main looper and sleeps 10 ms so background work can progress.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue(what, System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Every notification posted to the NotificationManager so far in this test.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Counted once the requests a push started are answered, as their callbacks broadcast too. */
    private fun inAppBroadcasts(): Int {
        StandIn.awaitIdle()
        return shadowOf(app).broadcastIntents.count { it.action == inApp }
    }

    /**
     * Wraps the callback-based queryConfigBySection in await and turns the rows into a
     * name-to-value map.
     */
    private fun configs(section: Int) = await<List<Configuration>> { done ->
        GP920Application.getDatabaseManager().queryConfigBySection(app.getString(section)) { done(it) }
    }.associate { it.name to it.value }

    /**
     * Expected config for one kind of notice: the show flag set to "true" and the unread count as
     * decimal text.
     */
    private fun expected(showNotify: Int, unreadCount: Int, count: Int) =
        mapOf(app.getString(showNotify) to "true", app.getString(unreadCount) to "$count")

    @Test
    fun newPoctDataDownloadsTheSection() {
        server.addRecord("42", StandIn.record("k1", "20240115080000", 123))
        // The data gives month 202401 and section 15, which matches the record's time on the 15th.
        push(NEW_POCT_DATA, obj("ym" to "202401", "section" to "15"))
        StandIn.awaitIdle()
        assertTrue(KeyDAO(app).checkStaticKeyExistByStaticKey("k1"))
    }

    @Test
    fun marketingAndSystemPostsAreStoredAndCounted() {
        // The same two posts are pushed twice, and the unread counters must reach 1 and then 2, so
        // each push adds one.
        for (round in 1..2) {
            push(MARKETING_EVENT, obj("title" to "Sale", "content" to "Half price", "time" to "20240101120000"))
            push(SYSTEM_POST, obj("title" to "Update", "content" to "New version", "time" to "20240102120000"))
            until("both counters at $round") {
                configs(R.string.config_section_marketing) == expected(R.string.config_name_marketing_show_notify, R.string.config_name_marketing_unread_count, round) &&
                    configs(R.string.config_section_system_post) == expected(R.string.config_name_system_post_show_notify, R.string.config_name_system_post_unread_count, round)
            }
        }
        val rows = GP920Application.getSqLiteDatabaseManager().readableDatabase.rawQuery("SELECT title, type FROM marketing", null)
            .use { c -> generateSequence { if (c.moveToNext()) "${c.getString(0)}/${c.getInt(1)}" else null }.toList() }
        // Rows appear in arrival order, with marketing posts stored as type 0 and system posts as
        // type 2. There are four in-app broadcasts, one per push.
        assertEquals(listOf("Sale/0", "Update/2", "Sale/0", "Update/2"), rows)
        assertEquals(4, inAppBroadcasts())
    }

    @Test
    fun deleteFollowerReplacesFollowersAndLinksFromTheServer() {
        val manager = GP920Application.getDatabaseManager()
        // One follower is seeded locally, and the push must replace it with the server's follower
        // and invite link.
        manager.provideFollowerDataSource().deleteAllAndInsert(listOf(Follower("1", "Amy")))
        server.addFollower("42", obj("id" to "2", "name" to "Ben"))
        server.addFollowerLink("42", obj("link" to "https://invite/2", "date" to "20240101"))
        push(DELETE_FOLLOWER, obj("display_name" to "Amy"))
        until("followers and links replaced") {
            await<List<Follower>> { manager.provideFollowerDataSource().getAllFollowers(it) } == listOf(Follower("2", "Ben")) &&
                await<List<FollowerInviteLink>> { manager.provideFollowerLinkDataSource().getAllFollowerLinks(it) } ==
                listOf(FollowerInviteLink("https://invite/2", "20240101"))
        }
        // Exactly one notification is posted, with text built from display_name.
        assertEquals("Amy stopped following you.", notifications().single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun addRelationKeepsTheLastAuthorisationAndShowsItsNotice() {
        push(DMS_ADD_RELATION, obj("uid" to "77", "type" to "doctor", "name" to "Dr. Lin"))
        val saved = GP920Application.getSqLiteDatabaseManager().provideConfigurationService()
            .getConfig(app.getString(R.string.config_section_relation_auth), app.getString(R.string.config_name_relation_auth_key), "")
        // Compared as parsed JSON, so the field order in the stored string does not matter.
        assertEquals(obj("uid" to "77", "type" to "doctor", "name" to "Dr. Lin"), JsonParser.parseString(saved))
        // The relation data is checked at once, but the show flag is written later and has to be
        // polled.
        until("show flag") { configs(R.string.config_section_dms_add_relation) == mapOf(app.getString(R.string.config_name_dms_add_relation_show_notify) to "true") }
    }

    @Test
    fun silentLogIsUploadedOnlyForTodaysTokenOfThisAccount() {
        Logger.appendLog(LoggerType.API, "T", "log line")
        val today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
        // The token text is encoded as URL-safe Base64 with four characters appended.
        fun token(text: String) = Base64.getUrlEncoder().encodeToString(text.toByteArray()) + "abcd"
        // Two pushes carry today's date with two different account numbers, and exactly one upload
        // is expected.
        push(SILENT_LOG, obj("token" to token("0999999999$today")))
        push(SILENT_LOG, obj("token" to token("0912000111$today")))
        // Polls until the first reported upload's file can be fetched from the server.
        until("log uploaded") { server.received("api/uploadHostInfo").firstOrNull()?.let { server.upload(it.get("fileName").asString) } != null }
        val fileName = server.received("api/uploadHostInfo").single().get("fileName").asString
        // The file name is uid 42, an underscore, digits and .zip; its first entry is
        // user_info.json, and no notification is posted.
        assertTrue(fileName, fileName.matches(Regex("42_\\d+\\.zip")))
        val names = ZipInputStream(server.upload(fileName).inputStream()).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
        assertEquals("user_info.json", names.first())
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun clinicChatNotifiesOnlyForOthersMessages() {
        // user_name ac_42 matches uid 42, so the user's own message posts no notification.
        push(MATTER_MOST_CLINIC, obj("team_id" to "t1", "channel_id" to "c1", "user_name" to "ac_42", "file_ids" to "", "text" to "hi"))
        assertTrue(notifications().isEmpty())

        // A message from another user with periodAndMark 1 and 123 mg/dL yields a before-meal line
        // followed by the message text.
        push(MATTER_MOST_CLINIC, obj("team_id" to "t1", "channel_id" to "c1", "user_name" to "ac_7", "file_ids" to "",
            "text" to "Well done", "resultKey" to "rk1", "periodAndMark" to "1", "mgdl" to "123", "mmol" to "6.8"), message = "Well done")
        val notification = notifications().single()
        assertEquals("【Before meal】New comment on your reading 123 mg/dL\nWell done",
            notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("cmsx", shadowOf(notification.contentIntent).savedIntent.getBundleExtra("broadcast")!!.getString("STATIC_KEY"))
        StandIn.awaitIdle()
        // The two chat pushes led to two unread-count requests.
        assertEquals(2, server.received("api/matterMostUnreadCount").size)
    }

    @Test
    fun inBackgroundTheTrayNotificationOpensTheLauncherInForegroundTheBarGetsIt() {
        // No activity has started yet, so the push goes to the tray with a launcher intent
        // carrying the broadcast bundle and sends no in-app broadcast.
        push(NEW_FOLLOWER, obj("display_name" to "Amy"))
        val notification = notifications().single()
        assertEquals(app.getString(R.string.new_follower_notification_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Amy now follows you.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(LauncherScreenActivity::class.java.name, intent.component!!.className)
        assertEquals(NEW_FOLLOWER.value, intent.getBundleExtra("broadcast")!!.getInt("broadcastType"))
        assertEquals(0, inAppBroadcasts())

        // Once an activity is running, the next push adds no tray notification, sends one in-app
        // broadcast and queues its message in BroadcastMessageManager.
        Robolectric.buildActivity(Activity::class.java).setup()
        push(CLINIC_RELATIONSHIP, message = "Your clinic added you")
        assertEquals(1, notifications().size)
        assertEquals(1, inAppBroadcasts())
        assertEquals("Your clinic added you", BroadcastMessageManager.getInstance().pollUnShownMessage()!!.get("message").asString)
    }

    @Test
    fun newTokenIsStoredAsNotSynced() {
        val preferences = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
        // The synced flag is set to true first, so the test shows that onNewToken resets it to
        // false.
        preferences.edit().putBoolean(app.getString(R.string.notification_token_is_synced), true).apply()
        service.onNewToken("token-2")
        assertEquals("token-2", preferences.getString(app.getString(R.string.notification_token), null))
        assertFalse(preferences.getBoolean(app.getString(R.string.notification_token_is_synced), true))
    }

    @Test
    fun messagesWithoutADataListDoNothing() {
        // An empty bundle, a message without a payload, and a payload with null data each produce
        // no notification and no broadcast.
        service.onMessageReceived(RemoteMessage(Bundle()))
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("message", "no payload") }))
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("message", "null data")
            putString("payload", """{"type":11,"data":null}""")
        }))
        assertTrue(notifications().isEmpty())
        assertEquals(0, inAppBroadcasts())
    }
}
