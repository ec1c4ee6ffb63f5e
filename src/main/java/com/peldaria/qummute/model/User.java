/*
 * The member, logged in while a session is stored in default shared preferences.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class User {

    private final String session;

    private User(String session) {
        this.session = session;
    }

    public static User get(Context context) {
        return new User(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("User Default Key Session", null));
    }

    public boolean isLoggedIn() {
        return session != null;
    }

    public String getSession() {
        return session;
    }

}
