/*
 * Robolectric tests for the SSO bridge: the store, the content provider serving this app's
 * session, and the pushes and reads between this app and its sibling packages. setUp gives this
 * app a signing certificate and installs one sibling signed with the same certificate. It also
 * makes that sibling the caller of this app's own provider, so the tests below can drive the
 * provider through the content resolver. Each SiblingApp keeps its own preferences, so
 * `AuthSsoStore.read(apps.context)` shows what was pushed to that sibling.
 */
package com.teltemex.bsemessenger

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContentProvider

/** Every job of the SSO bridge, with this app's provider as its manifest declares it. */
@RunWith(RobolectricTestRunner::class)
class AuthSsoTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Session URI under this app's own authority, the one path the provider answers.
     */
    private val uri = AuthSsoProvider.sessionUri(app.packageName)
    /**
     * Same authority but an unmatched path, used to check that anything other than the session
     * path is ignored.
     */
    private val otherPath = Uri.parse("content://${AuthSsoProvider.authorityFor(app.packageName)}/other")
    private lateinit var apps: SiblingApp

    /**
     * Expected store contents, with user_id as an Int and updated_at as a Long, since map equality
     * compares the types too.
     */
    private fun session(token: String, at: Long) = mapOf(
        "token" to token, "user_id" to 7, "name" to "Ana", "email" to "a@b.c", "mobile" to "555", "updated_at" to at,
    )

    /**
     * With `at` null, updated_at is left out, so the provider has to supply the time itself, as
     * pushRules checks.
     */
    private fun values(token: String, at: Long? = null) = ContentValues().apply {
        put("token", token); put("user_id", 7); put("name", "Ana"); put("email", "a@b.c"); put("mobile", "555")
        if (at != null) put("updated_at", at)
    }

    private fun write(context: android.content.Context, token: String, at: Long) =
        AuthSsoStore.write(context, token, 7, "Ana", "a@b.c", "555", at)

    /** Sets the package that calls this app's own provider. */
    private fun callAs(pkg: String?) {
        // The resolver hands back the in-process provider, whose shadow is where the caller's
        // package is faked.
        val provider = app.contentResolver.acquireContentProviderClient(uri)!!.localContentProvider!!
        Shadow.extract<ShadowContentProvider>(provider).setCallingPackage(pkg)
    }

    @Before
    fun setUp() {
        // This app's own certificate, against which the provider and bridge match sibling
        // signatures.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SiblingApp.signingInfo(CERT)
        // Installs a sibling signed with the same certificate, so it counts as a trusted sibling.
        apps = SiblingApp(app, APPS, CERT)
        // By default, every provider call in a test comes from that trusted sibling.
        callAs(APPS)
    }

    @Test
    fun storeWritesReadsAndClears() {
        assertEquals(emptyMap<String, Any?>(), AuthSsoStore.read(app))
        write(app, "tok", 42)
        assertEquals(session("tok", 42), AuthSsoStore.read(app))
        AuthSsoStore.clear(app)
        assertEquals(emptyMap<String, Any?>(), AuthSsoStore.read(app))
    }

    @Test
    fun queryServesOneRowOrNone() {
        app.contentResolver.query(uri, null, null, null, null)!!.use { assertEquals(0, it.count) }
        write(app, "tok", 42)
        app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            assertTrue(c.moveToFirst())
            assertEquals(listOf("token", "user_id", "name", "email", "mobile", "updated_at"), c.columnNames.toList())
            // Every column reads back as a string, including the user id 7 and the timestamp 42.
            assertEquals(listOf("tok", "7", "Ana", "a@b.c", "555", "42"), (0..5).map(c::getString))
            assertEquals(1, c.count)
        }
        // An item MIME type, since the URI holds a single session.
        assertEquals("vnd.android.cursor.item/vnd.com.teltemex.bsemessenger.auth.sso", app.contentResolver.getType(uri))
    }

    @Test
    fun pushedSessionIsStored() {
        app.contentResolver.insert(uri, values("tok", 42))
        assertEquals(session("tok", 42), AuthSsoStore.read(app))
        // An update replaces the whole stored session and reports one row changed.
        assertEquals(1, app.contentResolver.update(uri, values("tok2", 43), null, null))
        assertEquals(session("tok2", 43), AuthSsoStore.read(app))
    }

    @Test
    fun pushRules() {
        write(app, "tok", 42)
        // A blank or empty token pushed by insert or update clears the stored session rather than
        // storing it.
        app.contentResolver.insert(uri, values("  "))
        assertEquals(emptyMap<String, Any?>(), AuthSsoStore.read(app))
        write(app, "tok", 42)
        app.contentResolver.update(uri, values(""), null, null)
        assertEquals(emptyMap<String, Any?>(), AuthSsoStore.read(app))

        val before = System.currentTimeMillis()
        app.contentResolver.insert(uri, values("tok"))
        // A push without updated_at is stamped with the time of the call.
        assertTrue(AuthSsoStore.read(app)["updated_at"] as Long in before..System.currentTimeMillis())

        // Calls on an unmatched path return null or 0 and leave the stored "tok" session
        // untouched.
        assertNull(app.contentResolver.query(otherPath, null, null, null, null))
        assertNull(app.contentResolver.insert(otherPath, values("x", 1)))
        assertEquals(0, app.contentResolver.update(otherPath, values("x", 1), null, null))
        assertEquals(0, app.contentResolver.delete(otherPath, null, null))
        assertEquals("tok", AuthSsoStore.read(app)["token"])
    }

    @Test
    fun siblingLogoutClears() {
        write(app, "tok", 42)
        // A delete from a sibling is that sibling's logout, and it clears the local session.
        assertEquals(1, app.contentResolver.delete(uri, null, null))
        assertEquals(emptyMap<String, Any?>(), AuthSsoStore.read(app))
    }

    @Test
    fun untrustedCallersAreRefused() {
        // A sibling signed with "badbad" instead of CERT, which is installed but not trusted.
        SiblingApp(app, BUSINESS, "badbad")
        for (caller in listOf(null, "com.example.other", BUSINESS)) {
            // A null caller, an unknown package and the wrongly signed sibling are each refused.
            callAs(caller)
            try {
                app.contentResolver.query(uri, null, null, null, null)
                fail("query by $caller")
            } catch (_: SecurityException) {
            }
            try {
                // Even the unmatched path throws, so the caller check runs before the path is
                // matched.
                app.contentResolver.insert(otherPath, values("tok", 42))
                fail("insert by $caller")
            } catch (_: SecurityException) {
            }
        }
        assertEquals(emptyMap<String, Any?>(), AuthSsoStore.read(app))
    }

    @Test
    fun loginIsPushedToSignedSiblingsOnly() {
        val business = SiblingApp(app, BUSINESS, "badbad")
        // The session is saved locally, then pushed to the sibling with the matching certificate
        // but not to the one signed "badbad".
        AuthSsoBridge.saveLocalAndPush(app, "tok", 7, "Ana", "a@b.c", "555")
        val local = AuthSsoStore.read(app)
        assertEquals("tok", local["token"])
        assertEquals(local, AuthSsoStore.read(apps.context))
        assertEquals(emptyMap<String, Any?>(), AuthSsoStore.read(business.context))
    }

    @Test
    fun logoutIsPushedEverywhere() {
        write(app, "tok", 42)
        write(apps.context, "tok", 42)
        AuthSsoBridge.clearLocalAndPush(app)
        assertEquals(emptyMap<String, Any?>(), AuthSsoStore.read(app))
        assertEquals(emptyMap<String, Any?>(), AuthSsoStore.read(apps.context))
    }

    @Test
    fun newerSiblingSessionWinsAndIsWrittenBack() {
        write(app, "old", 42)
        write(apps.context, "new", 43)
        // Sibling at 43 beats local at 42, and the winner is written into the local store.
        assertEquals(session("new", 43), AuthSsoBridge.readBestSession(app))
        assertEquals(session("new", 43), AuthSsoStore.read(app))
    }

    @Test
    fun bestSessionRules() {
        assertEquals(emptyMap<String, Any?>(), AuthSsoBridge.readBestSession(app))
        write(app, "local", 42)
        write(apps.context, "sibling", 42)
        // When updated_at ties at 42, the sibling's session wins.
        assertEquals("sibling", AuthSsoBridge.readBestSession(app)["token"])
        write(app, "local", 42)
        write(apps.context, " ", 99)
        // A sibling token of only a space loses even at the later time 99, and the local session
        // is kept.
        assertEquals(session("local", 42), AuthSsoBridge.readBestSession(app))
    }

    @Test
    fun sessionTravelsInIntentExtras() {
        val intent = Intent()
        AuthSsoBridge.putSessionExtras(intent, session("tok", 42))
        val received = AuthSsoBridge.sessionFromIntent(intent)
        // Only the fields other than updated_at are required to survive the round trip through the
        // extras.
        assertEquals(session("tok", 42) - "updated_at", received - "updated_at")
    }

    @Test
    fun intentWithoutTokenCarriesNoSession() {
        val intent = Intent()
        AuthSsoBridge.putSessionExtras(intent, session("", 42))
        // With an empty token, nothing at all is put into the intent.
        assertNull(intent.extras)
        assertEquals(emptyMap<String, Any?>(), AuthSsoBridge.sessionFromIntent(intent))
        assertEquals(emptyMap<String, Any?>(), AuthSsoBridge.sessionFromIntent(null))
    }

    private companion object {
        /**
         * Certificate shared by this app and the trusted sibling.
         */
        const val CERT = "c0ffee"
        const val APPS = "com.teltemex.bseapps"
        const val BUSINESS = "com.teltemex.bsebusiness"
    }
}
