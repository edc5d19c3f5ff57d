/*
 * Writes a Debug log line under the caller's tag, then opens the customer-service screen for the
 * account held in the signed-in Profile.
 */
package com.belmerix.utils;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

import com.belmerix.customerservice.ui.CustomerServiceActivity;
import com.belmerix.gp920beta.utilities.Profile;

/** Opens the customer-service chat of the signed-in account. */
public class CustomerUtils {

    public static void start(Activity activity, String tag, FragmentManager fragmentManager) {
        Logger.appendLog(LoggerType.Debug, tag, "customer service for the account");
        CustomerServiceActivity.Companion.intent(activity, Profile.getInstance(activity).getAccount());
    }
}
