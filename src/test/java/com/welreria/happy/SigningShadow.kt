package com.welreria.happy

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/** Robolectric can't check signers: this compares with the installed package's signers, as a device would. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class SigningShadow : ShadowApplicationPackageManager() {
    @Implementation
    protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean {
        val signers = getInternalMutablePackageInfo(packageName).signingInfo?.apkContentsSigners ?: return false
        return signers.any { it.toByteArray().contentEquals(certificate) }
    }
}
