package com.teltemex.bsemessenger

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build

/**
 * Signature-protected bridge for auth session across:
 * com.teltemex.bseapps, .bsemessenger, .bsebusiness
 */
class AuthSsoProvider : ContentProvider() {

    companion object {
        /**
         * Package names allowed to call this provider, and the packages AuthSsoBridge contacts;
         * the bridge skips its own entry.
         */
        val SIBLING_PACKAGES = setOf(
            "com.teltemex.bseapps",
            "com.teltemex.bsemessenger",
            "com.teltemex.bsebusiness",
        )

        const val PATH_SESSION = "session"
        private const val CODE_SESSION = 1

        /**
         * Each app publishes under its own package name: package p gets authority p.auth.sso.
         */
        fun authorityFor(packageName: String) = "$packageName.auth.sso"

        fun sessionUri(packageName: String): Uri =
            Uri.parse("content://${authorityFor(packageName)}/$PATH_SESSION")
    }

    private val matcher = UriMatcher(UriMatcher.NO_MATCH)

    override fun onCreate(): Boolean {
        val pkg = context!!.packageName
        // Only this app's own authority is registered, so a URI naming another authority gets
        // NO_MATCH and then null or 0 below.
        matcher.addURI(authorityFor(pkg), PATH_SESSION, CODE_SESSION)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        enforceTrustedCaller()
        // A non-matching URI yields null rather than an empty cursor.
        if (matcher.match(uri) != CODE_SESSION) return null
        val session = AuthSsoStore.read(context!!)
        // These column names are the ones the bridge looks up with getColumnIndexOrThrow.
        val cursor = MatrixCursor(arrayOf(
            AuthSsoStore.KEY_TOKEN,
            AuthSsoStore.KEY_USER_ID,
            AuthSsoStore.KEY_NAME,
            AuthSsoStore.KEY_EMAIL,
            AuthSsoStore.KEY_MOBILE,
            AuthSsoStore.KEY_UPDATED_AT,
        ))
        // With no stored session, the cursor has its columns but no rows, and readers see
        // moveToFirst return false.
        if (session.isNotEmpty()) {
            cursor.addRow(arrayOf(
                session[AuthSsoStore.KEY_TOKEN],
                session[AuthSsoStore.KEY_USER_ID],
                session[AuthSsoStore.KEY_NAME],
                session[AuthSsoStore.KEY_EMAIL],
                session[AuthSsoStore.KEY_MOBILE],
                session[AuthSsoStore.KEY_UPDATED_AT],
            ))
        }
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        enforceTrustedCaller()
        if (matcher.match(uri) != CODE_SESSION || values == null) return null
        writeValues(values)
        return uri
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int {
        enforceTrustedCaller()
        if (matcher.match(uri) != CODE_SESSION || values == null) return 0
        writeValues(values)
        // Reports one row changed whenever the URI matches, whether writeValues stored the session
        // or cleared it.
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        enforceTrustedCaller()
        if (matcher.match(uri) != CODE_SESSION) return 0
        // Clears every key in the store and reports one row.
        AuthSsoStore.clear(context!!)
        return 1
    }

    override fun getType(uri: Uri): String =
        "vnd.android.cursor.item/vnd.${context!!.packageName}.auth.sso"

    private fun writeValues(values: ContentValues) {
        val token = values.getAsString(AuthSsoStore.KEY_TOKEN)?.trim().orEmpty()
        // A missing or blank token clears the stored session instead of saving one, so pushing an
        // empty token acts like a delete.
        if (token.isEmpty()) {
            AuthSsoStore.clear(context!!)
            return
        }
        // A missing user id becomes 0, a missing text field becomes empty, and a missing
        // updated_at falls back to the current time.
        AuthSsoStore.write(
            context!!,
            token = token,
            userId = values.getAsInteger(AuthSsoStore.KEY_USER_ID) ?: 0,
            name = values.getAsString(AuthSsoStore.KEY_NAME) ?: "",
            email = values.getAsString(AuthSsoStore.KEY_EMAIL) ?: "",
            mobile = values.getAsString(AuthSsoStore.KEY_MOBILE) ?: "",
            updatedAt = values.getAsLong(AuthSsoStore.KEY_UPDATED_AT)
                ?: System.currentTimeMillis(),
        )
    }

    private fun enforceTrustedCaller() {
        val ctx = context ?: throw SecurityException("No context")
        // callingPackage is the package name of the app making this call, and a null name is
        // refused.
        val caller = callingPackage ?: throw SecurityException("Missing calling package")
        if (caller !in SIBLING_PACKAGES) {
            throw SecurityException("Untrusted package: $caller")
        }
        if (!sameSignature(ctx, caller)) {
            throw SecurityException("Signature mismatch: $caller")
        }
    }

    private fun sameSignature(ctx: Context, otherPackage: String): Boolean {
        return try {
            val pm = ctx.packageManager
            // From API 28 on, certificates come from SigningInfo; older releases use the
            // deprecated signatures array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val me = pm.getPackageInfo(
                    ctx.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES,
                ).signingInfo ?: return false
                val other = pm.getPackageInfo(
                    otherPackage,
                    PackageManager.GET_SIGNING_CERTIFICATES,
                ).signingInfo ?: return false
                // For a single signer the full certificate history is compared, so a certificate
                // the app rotated away from still matches; for multiple signers the current signer
                // set is used.
                val mine = if (me.hasMultipleSigners()) {
                    me.apkContentsSigners
                } else {
                    me.signingCertificateHistory
                }
                val theirs = if (other.hasMultipleSigners()) {
                    other.apkContentsSigners
                } else {
                    other.signingCertificateHistory
                }
                // True when any one certificate appears on both sides.
                mine.any { m -> theirs.any { t -> m == t } }
            } else {
                @Suppress("DEPRECATION")
                val mine = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
                    .signatures ?: return false
                @Suppress("DEPRECATION")
                val theirs = pm.getPackageInfo(otherPackage, PackageManager.GET_SIGNATURES)
                    .signatures ?: return false
                mine.any { m -> theirs.any { t -> m == t } }
            }
        } catch (_: Exception) {
            // Any lookup failure, such as the other package not being installed, counts as no
            // match.
            false
        }
    }
}
