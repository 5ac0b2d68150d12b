/*
 * Drives MainActivity under Robolectric against an in-process HTTP server that returns whatever
 * the tests put in the served map, so each test chooses the version JSON and APK bytes. settle
 * reaches the checker's private io executor by reflection to wait for background work, then drains
 * the main looper so posted dialogs and toasts appear. tapUpdateNow sets the package manager's
 * signers, archive info and install permission before settling and tapping past the prompt. The
 * assert helpers then read the started intents and the latest toast, while SigningShadow supplies
 * the signer comparison the download checks depend on.
 */
package com.welreria.happy

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Launches MainActivity against a local server on start_url's port. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SigningShadow::class])
class MainActivityTest {
    /**
     * Maps a request path to its response body, and the server handler answers 404 for any path
     * absent from it. Tests fill it before launch, so the checker's first request already finds
     * its entry.
     */
    private val served = HashMap<String, ByteArray>()
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        // Binds localhost only, on the fixed port the class KDoc ties to start_url; a backlog of 0
        // lets the system pick its default.
        server = HttpServer.create(InetSocketAddress("localhost", 47242), 0)
        server.createContext("/") { ex ->
            val body = served[ex.requestURI.path]
            // A length of -1 tells HttpServer there is no body, which the 404 case needs; for 200
            // the exact byte count is sent as the length.
            ex.sendResponseHeaders(if (body == null) 404 else 200, if (body == null) -1 else body.size.toLong())
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
        // FileProvider keeps its roots across tests, while each test gets a new data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun version(code: Int, apkUrl: String) {
        // Only versionCode and apkUrl vary between tests; versionName and notes feed the dialog
        // text checked in opensWithTitleAndPromptsForNewerVersion.
        served["/app/version.json"] =
            """{"versionCode":$code,"versionName":"V0.4.3","apkUrl":"$apkUrl","notes":"修复若干问题"}""".toByteArray()
    }

    /**
     * setup() walks through create, start and resume, so both checkOnLaunch and the checker's
     * onResume run before the test continues.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Waits until the checker's background thread has run all it was given, then runs what it posted. */
    private fun settle(activity: MainActivity) {
        // Reads private fields by name, so renaming updateChecker or the checker's io field breaks
        // every test that settles.
        val checker = MainActivity::class.java.getDeclaredField("updateChecker")
            .apply { isAccessible = true }.get(activity)
        val io = UpdateChecker::class.java.getDeclaredField("io").apply { isAccessible = true }.get(checker)
        (io as ExecutorService).submit {}.get(30, TimeUnit.SECONDS)
        // Runs the main looper after the background work so that anything it posted, such as the
        // dialog or a toast, is shown.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun opensWithTitleAndPromptsForNewerVersion() {
        // Code 43 with a relative apkUrl on the same server is the case expected to prompt.
        version(43, "/app/happy-0.4.3.apk")
        val activity = launch().get()
        // Checked before settle, so the title must already be in place once launch returns,
        // without waiting for background work.
        assertEquals(activity.getString(R.string.app_name), activity.supportActionBar!!.title)
        settle(activity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.update_available_title),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The message is the formatted template filled with versionName, then a blank line, then
        // the notes.
        assertEquals(activity.getString(R.string.update_available_message, "V0.4.3") + "\n\n修复若干问题",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(activity.getString(R.string.update_now), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals(activity.getString(R.string.update_later), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
    }

    @Test
    fun noPromptForSameVersionOrApkOnAnotherHost() {
        // Covers two cases: code 42 is expected to count as not newer, and the code 43 entry
        // points its APK at a host under the reserved .invalid domain. ShadowDialog keeps the
        // latest dialog across iterations, so a null after each launch means neither launch
        // produced one.
        for ((code, apkUrl) in listOf(42 to "/app/happy.apk", 43 to "http://downloads.invalid/app/happy.apk")) {
            version(code, apkUrl)
            settle(launch().get())
            assertNull(ShadowDialog.getLatestDialog())
        }
    }

    /**
     * These bytes only need to match, byte for byte, between the installed package and the
     * downloaded archive, because SigningShadow compares raw signer bytes.
     */
    private val appSigner = Signature(byteArrayOf(1, 2, 3))

    private fun signingInfo(signer: Signature) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }

    /** Launches with an update offered whose APK has [body] and is signed by [signer], and taps "update now". */
    private fun tapUpdateNow(body: ByteArray, signer: Signature, canInstall: Boolean): ActivityController<MainActivity> {
        version(43, "/app/happy-0.4.3.apk")
        served["/app/happy-0.4.3.apk"] = body
        val controller = launch()
        val activity = controller.get()
        val pm = shadowOf(activity.packageManager)
        // Sets the installed app's signers, which SigningShadow.hasSigningCertificate reads.
        pm.getInternalMutablePackageInfo(activity.packageName).signingInfo = signingInfo(appSigner)
        // Registers archive info for the cache path the download lands at, so archive lookups on
        // that path return [signer].
        pm.setPackageArchiveInfo(apk(activity).path,
            PackageInfo().apply { packageName = activity.packageName; signingInfo = signingInfo(signer) })
        pm.setCanRequestPackageInstalls(canInstall)
        // The first settle shows the prompt, idle then runs the click handler, and the second
        // settle waits for the download that the click starts on io.
        settle(activity)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        settle(activity)
        return controller
    }

    /**
     * This path has to match the checker's download file, or the archive info registered in
     * tapUpdateNow belongs to the wrong path.
     */
    private fun apk(activity: MainActivity) = File(activity.cacheDir, "happy-update.apk")

    private fun assertInstallerStarted(activity: MainActivity) {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer gets a FileProvider content URI with read permission granted; the flag is
        // masked because other flags may be set alongside it.
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.welreria.happy.fileprovider", intent.data!!.authority)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    private fun assertRefused(activity: MainActivity) {
        // A refused download shows the failure toast and starts no activity.
        assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun updateNowInstallsDownloadSignedLikeTheApp() {
        // 2048 zero bytes pass the size floor, and the archive is signed by the same signer as the
        // app.
        assertInstallerStarted(tapUpdateNow(ByteArray(2048), appSigner, canInstall = true).get())
    }

    @Test
    fun updateNowRefusesOtherSignerOrTooSmallDownload() {
        // A foreign signer has to be refused and its downloaded file removed. 1023 bytes with the
        // right signer are refused too, so the size floor lies above 1023 and at most 2048.
        val foreign = tapUpdateNow(ByteArray(2048), Signature(byteArrayOf(9)), canInstall = true).get()
        assertRefused(foreign)
        assertFalse(apk(foreign).exists())
        assertRefused(tapUpdateNow(ByteArray(1023), appSigner, canInstall = true).get())
    }

    @Test
    fun updateNowWithoutPermissionOpensSettingsThenInstallsOnResume() {
        val controller = tapUpdateNow(ByteArray(2048), appSigner, canInstall = false)
        val activity = controller.get()
        // Without install permission the checker is expected to toast and open the unknown-sources
        // settings page for this package.
        assertEquals(activity.getString(R.string.update_install_permission), ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.welreria.happy", settings.dataString)
        // After permission is granted, pausing and resuming calls the checker's onResume, which is
        // expected to carry on with the pending install; settle waits for any work it hands to io.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        settle(activity)
        assertInstallerStarted(activity)
    }
}
