/*
 * Runs the app's start path in one Robolectric test. StandIn.start() is closed by use when the
 * test ends. An account is signed in and two profile settings are written, and the launcher must
 * then start MainActivity, which is built from that intent and whose state is printed.
 */
package com.belmerix

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.belmerix.gp920beta.authorization.AccountStatus
import com.belmerix.gp920beta.database.ConfigurationService
import com.belmerix.standin.StandIn
import com.belmerix.ui.module.launcherScreen.LauncherScreenActivity
import com.belmerix.ui.module.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric (README): the stand-in server, a returning signed-in account,
 * LauncherScreenActivity, and what the home screen it opens shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() = StandIn.start().use {
        val app = ApplicationProvider.getApplicationContext<GP920Application>()
        AccountStatus.signIn(app, StandIn.UID, "0912000111", "Tester")
        val config = ConfigurationService.getInstance()
        // Both values are written before the launcher is built, so its setup sees a profile that
        // already holds them.
        config.setConfig(app.getString(R.string.config_section_profile), app.getString(R.string.config_name_privacy_policy_accepted), "true")
        config.setConfig(app.getString(R.string.config_section_profile), app.getString(R.string.config_name_life_schedule), "7")

        val launcher = Robolectric.buildActivity(LauncherScreenActivity::class.java).setup().get()
        // nextStartedActivity only records the intent. The home screen is built from that same
        // intent so it receives the launcher's extras.
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val home = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Runs the main thread's posted work so fragments and views show the finished start before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle()
        // Keeps only the labels of the tabs that are visible.
        val tabs = listOf(R.id.tv_Main_Bottom_Navigation_OverView, R.id.tv_Main_Bottom_Navigation_LogBook,
            R.id.tv_Main_Bottom_Navigation_Bodysign, R.id.tv_Main_Bottom_Navigation_Support, R.id.tv_Main_Bottom_Navigation_AboutMe)
            .map { home.findViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text }
        // The test asserts only which activity comes next; the printed lines are for a person
        // reading the output.
        println("First screen: ${home.javaClass.simpleName} for ${it.url()}")
        println("Tabs: $tabs; shown: ${home.supportFragmentManager.fragments.filter { f -> !f.isHidden }.map { f -> f.tag }}")
        println("Last sync: ${home.findViewById<TextView>(R.id.textMainActivityToolBarElapsedTime).text}")
    }
}
