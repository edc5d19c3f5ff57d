/*
 * Checks the section/name configuration store reached through the SQLite database manager, and the
 * account state that sits on top of it. The first test expects getConfig to return the caller's
 * default until a pair is set, and after that the value written last. The second test signs in,
 * runs the logout sequence, and expects the login flag, the profile uid and config written after
 * sign-in all to be gone.
 */
package com.belmerix.gp920beta.database

import com.belmerix.GP920Application
import com.belmerix.R
import com.belmerix.gp920beta.authorization.AccountStatus
import com.belmerix.gp920beta.utilities.Profile
import com.belmerix.utils.ClearDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigurationServiceTest {

    private val app = GP920Application.getInstance()
    private val config = GP920Application.getSqLiteDatabaseManager().provideConfigurationService()

    @Test
    fun defaultsUntilSetThenTheLastValueWins() {
        assertEquals("7.0", config.getConfig("glycemic_goal", "a1c", "7.0"))
        config.setConfig("glycemic_goal", "a1c", "6.5")
        config.setConfig("glycemic_goal", "a1c", "6.8")
        // The value written through the provided service is read back through
        // ConfigurationService.getInstance, so both must see the same stored rows.
        assertEquals("6.8", ConfigurationService.getInstance().getConfig("glycemic_goal", "a1c", "7.0"))
        // The same name under another section still returns the default, so a stored value is
        // keyed by section and name together.
        assertEquals("x", config.getConfig("other_section", "a1c", "x"))

        assertFalse(config.isSyncAllDating())
        // Section and name come from string resources; writing "1" there is what makes
        // isSyncAllDating return true.
        config.setConfig(app.getString(R.string.config_section_sync_data), app.getString(R.string.config_name_sync_data_syncing), "1")
        assertTrue(config.isSyncAllDating())
    }

    @Test
    fun signInKeepsTheAccountUntilLogoutClearsIt() {
        assertFalse(AccountStatus.getInstance(app).isLogin())
        // Before any sign-in, Profile.getInstance(null) is expected to give uid 0.
        assertEquals(0L, Profile.getInstance(null).uid)

        AccountStatus.signIn(app, 42L, "0912345678", "Amy")
        config.setConfig("meter", "last_updated_time", "20240101")
        assertTrue(AccountStatus.getInstance(app).isLogin())
        assertEquals(42L, Profile.getInstance(app).uid)
        assertEquals("0912345678", Profile.getInstance(null).account)

        // MainActivity.cleanDBLogout
        ClearDB(app)
        // Order follows the logout path: clear the database, drop the cached AccountStatus, then
        // rebuild it from an empty string. Afterwards login is false, uid is 0, and the meter
        // value set after sign-in reads as the empty default.
        AccountStatus.clearInstance()
        AccountStatus.getInstance("")
        assertFalse(AccountStatus.getInstance(app).isLogin())
        assertEquals(0L, Profile.getInstance(app).uid)
        assertEquals("", config.getConfig("meter", "last_updated_time", ""))
    }
}
