package spm.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class UserEmailFetcher {
    // The email of the device's Google account, or null when there is none.
    public static String getEmail(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts.length == 0)
            return null;
        return accounts[0].name;
    }
}
