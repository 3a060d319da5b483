// Stand-in for the Facebook SDK's AccessToken: the signed-in user's token and its granted permissions,
// kept in the app's preferences so that every part of the app that starts the SDK finds it.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken current;
    private static SharedPreferences store;

    private final String token;
    private final Set<String> permissions;

    public AccessToken(String token, Collection<String> permissions) {
        this.token = token;
        this.permissions = new HashSet<>(permissions);
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
        if (store != null) {
            store.edit().putString("token", accessToken.token).putStringSet("permissions", accessToken.permissions).commit();
        }
    }

    static void load(Context context) {
        store = context.getSharedPreferences("com.facebook.AccessTokenManager", Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        current = token == null ? null : new AccessToken(token, store.getStringSet("permissions", new HashSet<String>()));
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
