package com.belmerix.standin

import com.belmerix.GP920Application
import com.belmerix.event.NetworkEvent
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.gp920beta.utilities.Profile
import com.google.gson.JsonObject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertFalse
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.util.Collections

/** Test helper: the stand-in server on a free loopback port, the app pointed at it and signed in as [UID]. */
object StandIn {
    const val UID = 42L

    fun start(): StandInServer {
        val server = StandInServer.start()
        NetworkController.getInstance().setBaseUrl(server.url())
        Profile.getInstance(GP920Application.getInstance()).save(UID, "0912000111", "Tester")
        return server
    }

    /** Waits until no request is waiting or in its callback, then runs what was posted to the main thread. */
    fun awaitIdle() {
        val end = System.currentTimeMillis() + 10_000
        while (NetworkController.getInstance().isBusy && System.currentTimeMillis() < end) Thread.sleep(10)
        assertFalse("requests still running", NetworkController.getInstance().isBusy)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun record(staticKey: String, recordTime: String, value: Int) = JsonObject().apply {
        addProperty("staticKey", staticKey)
        addProperty("recordTime", recordTime)
        addProperty("value", value)
        addProperty("meterSn", "GM700S-1")
        addProperty("type", 0)
        addProperty("mark", 0)
    }

    /** Collects the actions of the NetworkEvents posted while registered. */
    class Events : AutoCloseable {
        val actions: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val events: MutableList<NetworkEvent> = Collections.synchronizedList(mutableListOf())

        init {
            EventBus.getDefault().register(this)
        }

        @Subscribe
        fun onEvent(event: NetworkEvent) {
            events.add(event)
            actions.add(event.action)
        }

        override fun close() = EventBus.getDefault().unregister(this)
    }
}
