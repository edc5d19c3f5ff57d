package com.belmerix.gp920beta.authorization;

import android.content.Context;

import com.belmerix.gp920beta.utilities.Profile;

/**
 * Whether an account is signed in. The instance holds the account it was made for; it counts as
 * signed in only while the stored profile is still that account.
 */
public class AccountStatus {

    private static AccountStatus instance;

    private final String account;

    private AccountStatus(String account) {
        this.account = account == null ? "" : account;
    }

    public static synchronized AccountStatus getInstance(Context context) {
        if (instance == null) {
            instance = new AccountStatus(Profile.getInstance(context).getAccount());
        }
        return instance;
    }

    public static synchronized AccountStatus getInstance(String account) {
        if (instance == null) {
            instance = new AccountStatus(account);
        }
        return instance;
    }

    public static synchronized void clearInstance() {
        instance = null;
    }

    /**
     * Stores the account as the signed-in profile and makes it the current status.
     */
    public static synchronized void signIn(Context context, long uid, String account, String name) {
        Profile.getInstance(context).save(uid, account, name);
        instance = new AccountStatus(account);
    }

    public boolean isLogin() {
        return !account.isEmpty() && account.equals(Profile.getInstance(null).getAccount());
    }
}
