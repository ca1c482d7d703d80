/*
 * Holds the one current session in a private SharedPreferences file and returns it as a map. The
 * public key constants serve as the preference keys here and as the cursor, ContentValues and map
 * keys in AuthSsoBridge and AuthSsoProvider. A missing or empty token means no session.
 */
package com.teltemex.bsemessenger

import android.content.Context
import android.content.SharedPreferences

/** Local auth session mirror shared via AuthSsoProvider between BSE apps. */
object AuthSsoStore {
    private const val PREFS = "bse_auth_sso"
    const val KEY_TOKEN = "token"
    const val KEY_USER_ID = "user_id"
    const val KEY_NAME = "name"
    const val KEY_EMAIL = "email"
    const val KEY_MOBILE = "mobile"
    const val KEY_UPDATED_AT = "updated_at"

    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun read(context: Context): Map<String, Any?> {
        val p = prefs(context)
        val token = p.getString(KEY_TOKEN, null).orEmpty()
        // Callers test for a session with isNotEmpty on the returned map.
        if (token.isEmpty()) return emptyMap()
        return mapOf(
            KEY_TOKEN to token,
            KEY_USER_ID to p.getInt(KEY_USER_ID, 0),
            KEY_NAME to (p.getString(KEY_NAME, "") ?: ""),
            KEY_EMAIL to (p.getString(KEY_EMAIL, "") ?: ""),
            KEY_MOBILE to (p.getString(KEY_MOBILE, "") ?: ""),
            KEY_UPDATED_AT to p.getLong(KEY_UPDATED_AT, 0L),
        )
    }

    fun write(
        context: Context,
        token: String,
        userId: Int,
        name: String,
        email: String,
        mobile: String,
        updatedAt: Long = System.currentTimeMillis(),
    ) {
        // apply() makes the new values visible to later reads in this process at once and writes
        // them to disk in the background.
        prefs(context).edit()
            .putString(KEY_TOKEN, token)
            .putInt(KEY_USER_ID, userId)
            .putString(KEY_NAME, name)
            .putString(KEY_EMAIL, email)
            .putString(KEY_MOBILE, mobile)
            .putLong(KEY_UPDATED_AT, updatedAt)
            .apply()
    }

    fun clear(context: Context) {
        // Removes every key in the file, so read returns an empty map afterwards.
        prefs(context).edit().clear().apply()
    }
}
