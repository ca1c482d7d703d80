// Stand-in for a sibling app (com.teltemex.bseapps or com.teltemex.bsebusiness), which can't be had
// here; compiled with the tests only. It installs the sibling's package with the given signing
// certificate and plays that app in this JVM: the project's own AuthSsoProvider, attached under the
// sibling's package name with its own shared preferences, registered under the sibling's authority,
// and called by this app's package.
package com.teltemex.bsemessenger

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContentProvider
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowSigningInfo

class SiblingApp(host: Context, val packageName: String, certificate: String) {

    /** The sibling's own context: its package name, its own application, its own preferences. */
    val context: Context = object : ContextWrapper(host) {
        override fun getPackageName() = this@SiblingApp.packageName
        override fun getApplicationContext() = this
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            host.getSharedPreferences("${this@SiblingApp.packageName}.$name", mode)
    }

    init {
        shadowOf(host.packageManager).installPackage(PackageInfo().also {
            it.packageName = packageName
            it.signingInfo = signingInfo(certificate)
        })
        val provider = AuthSsoProvider()
        provider.attachInfo(context, ProviderInfo().also {
            it.authority = AuthSsoProvider.authorityFor(packageName)
            it.exported = true
        })
        Shadow.extract<ShadowContentProvider>(provider).setCallingPackage(host.packageName)
        ShadowContentResolver.registerProviderInternal(AuthSsoProvider.authorityFor(packageName), provider)
    }

    companion object {
        /** Signing info that holds the one given certificate. */
        fun signingInfo(certificate: String): SigningInfo = SigningInfo().also {
            Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(certificate)))
        }
    }
}
