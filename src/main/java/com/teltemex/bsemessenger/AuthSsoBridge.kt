/*
 * Keeps one login session in step across this app and the sibling packages listed in
 * AuthSsoProvider. Writes and clears go to the local AuthSsoStore first and are then pushed to
 * each sibling's session provider. Reads compare the local copy with each sibling's row and keep
 * the one with the largest updated_at. Sessions travel as maps keyed by the AuthSsoStore key
 * constants, and the two intent helpers carry the same fields as extras. A sibling call that
 * throws is ignored on its own, so an absent or refusing sibling never stops the others.
 */
package com.teltemex.bsemessenger

import android.content.Context

object AuthSsoBridge {

    fun saveLocalAndPush(
        context: Context,
        token: String,
        userId: Int,
        name: String,
        email: String,
        mobile: String,
    ) {
        // One timestamp is used for the local write and for every pushed copy, so all copies
        // compare as equally new in readBestSession.
        val now = System.currentTimeMillis()
        AuthSsoStore.write(context, token, userId, name, email, mobile, now)
        val values = android.content.ContentValues().apply {
            put(AuthSsoStore.KEY_TOKEN, token)
            put(AuthSsoStore.KEY_USER_ID, userId)
            put(AuthSsoStore.KEY_NAME, name)
            put(AuthSsoStore.KEY_EMAIL, email)
            put(AuthSsoStore.KEY_MOBILE, mobile)
            put(AuthSsoStore.KEY_UPDATED_AT, now)
        }
        for (pkg in AuthSsoProvider.SIBLING_PACKAGES) {
            // The own package is skipped because its store was written just above; the same skip
            // appears in every sibling loop below.
            if (pkg == context.packageName) continue
            try {
                // An insert with these values replaces the sibling's stored session; the
                // provider's writeValues clears it instead if the token is blank.
                context.contentResolver.insert(AuthSsoProvider.sessionUri(pkg), values)
            } catch (_: Exception) {
                // Sibling not installed or provider not signature-matched
            }
        }
    }

    fun clearLocalAndPush(context: Context) {
        AuthSsoStore.clear(context)
        for (pkg in AuthSsoProvider.SIBLING_PACKAGES) {
            if (pkg == context.packageName) continue
            try {
                // Deleting the sibling's session URI clears that sibling's whole store.
                context.contentResolver.delete(AuthSsoProvider.sessionUri(pkg), null, null)
            } catch (_: Exception) {
            }
        }
    }

    /** Best session among this app and trusted siblings (newest updated_at wins). */
    fun readBestSession(context: Context): Map<String, Any?> {
        // Starts from the local copy; if that is empty, bestAt is 0 and any sibling row with a
        // non-blank token wins.
        var best = AuthSsoStore.read(context)
        var bestAt = (best[AuthSsoStore.KEY_UPDATED_AT] as? Long) ?: 0L
        for (pkg in AuthSsoProvider.SIBLING_PACKAGES) {
            if (pkg == context.packageName) continue
            try {
                val row = context.contentResolver.query(
                    AuthSsoProvider.sessionUri(pkg),
                    null, null, null, null,
                ) ?: continue
                row.use { c ->
                    if (!c.moveToFirst()) return@use
                    val token = c.getString(c.getColumnIndexOrThrow(AuthSsoStore.KEY_TOKEN))?.trim().orEmpty()
                    if (token.isEmpty()) return@use
                    val at = c.getLong(c.getColumnIndexOrThrow(AuthSsoStore.KEY_UPDATED_AT))
                    // Ties go to the sibling, and a later sibling in the loop beats an earlier one
                    // with the same time. Example: local 1000 and sibling 1500 makes the sibling
                    // row best, and bestAt becomes 1500.
                    if (at >= bestAt) {
                        best = mapOf(
                            AuthSsoStore.KEY_TOKEN to token,
                            AuthSsoStore.KEY_USER_ID to c.getInt(c.getColumnIndexOrThrow(AuthSsoStore.KEY_USER_ID)),
                            AuthSsoStore.KEY_NAME to (c.getString(c.getColumnIndexOrThrow(AuthSsoStore.KEY_NAME)) ?: ""),
                            AuthSsoStore.KEY_EMAIL to (c.getString(c.getColumnIndexOrThrow(AuthSsoStore.KEY_EMAIL)) ?: ""),
                            AuthSsoStore.KEY_MOBILE to (c.getString(c.getColumnIndexOrThrow(AuthSsoStore.KEY_MOBILE)) ?: ""),
                            AuthSsoStore.KEY_UPDATED_AT to at,
                        )
                        bestAt = at
                    }
                }
            } catch (_: Exception) {
            }
        }
        if (best.isNotEmpty()) {
            val token = best[AuthSsoStore.KEY_TOKEN] as String
            val userId = best[AuthSsoStore.KEY_USER_ID] as Int
            val name = best[AuthSsoStore.KEY_NAME] as String
            val email = best[AuthSsoStore.KEY_EMAIL] as String
            val mobile = best[AuthSsoStore.KEY_MOBILE] as String
            val at = best[AuthSsoStore.KEY_UPDATED_AT] as Long
            // The winner is written back locally with its own updated_at, not the current time, so
            // it does not look newer than the copy it came from.
            AuthSsoStore.write(context, token, userId, name, email, mobile, at)
        }
        return best
    }

    fun putSessionExtras(intent: android.content.Intent, session: Map<String, Any?>) {
        val token = session[AuthSsoStore.KEY_TOKEN]?.toString().orEmpty()
        // With no token, no extras at all are added to the intent.
        if (token.isEmpty()) return
        intent.putExtra("bse_sso_token", token)
        intent.putExtra("bse_sso_user_id", (session[AuthSsoStore.KEY_USER_ID] as? Number)?.toInt() ?: 0)
        intent.putExtra("bse_sso_name", session[AuthSsoStore.KEY_NAME]?.toString().orEmpty())
        intent.putExtra("bse_sso_email", session[AuthSsoStore.KEY_EMAIL]?.toString().orEmpty())
        intent.putExtra("bse_sso_mobile", session[AuthSsoStore.KEY_MOBILE]?.toString().orEmpty())
    }

    fun sessionFromIntent(intent: android.content.Intent?): Map<String, Any?> {
        if (intent == null) return emptyMap()
        val token = intent.getStringExtra("bse_sso_token")?.trim().orEmpty()
        if (token.isEmpty()) return emptyMap()
        // updated_at is set to the current time here, so a session taken from an intent compares
        // as newer than any stored copy.
        return mapOf(
            AuthSsoStore.KEY_TOKEN to token,
            AuthSsoStore.KEY_USER_ID to intent.getIntExtra("bse_sso_user_id", 0),
            AuthSsoStore.KEY_NAME to (intent.getStringExtra("bse_sso_name") ?: ""),
            AuthSsoStore.KEY_EMAIL to (intent.getStringExtra("bse_sso_email") ?: ""),
            AuthSsoStore.KEY_MOBILE to (intent.getStringExtra("bse_sso_mobile") ?: ""),
            AuthSsoStore.KEY_UPDATED_AT to System.currentTimeMillis(),
        )
    }
}
