package com.welreria.happy

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Launches MainActivity against a local server on start_url's port. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val served = HashMap<String, ByteArray>()
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("localhost", 47242), 0)
        server.createContext("/") { ex ->
            val body = served[ex.requestURI.path]
            ex.sendResponseHeaders(if (body == null) 404 else 200, if (body == null) -1 else body.size.toLong())
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun version(code: Int, apkUrl: String) {
        served["/app/version.json"] =
            """{"versionCode":$code,"versionName":"V0.4.3","apkUrl":"$apkUrl","notes":"修复若干问题"}""".toByteArray()
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Waits until the checker's background thread has run all it was given, then runs what it posted. */
    private fun settle(activity: MainActivity) {
        val checker = MainActivity::class.java.getDeclaredField("updateChecker")
            .apply { isAccessible = true }.get(activity)
        val io = UpdateChecker::class.java.getDeclaredField("io").apply { isAccessible = true }.get(checker)
        (io as ExecutorService).submit {}.get(30, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun opensWithTitleAndPromptsForNewerVersion() {
        version(43, "/app/happy-0.4.3.apk")
        val activity = launch().get()
        assertEquals(activity.getString(R.string.app_name), activity.supportActionBar!!.title)
        settle(activity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.update_available_title),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals(activity.getString(R.string.update_available_message, "V0.4.3") + "\n\n修复若干问题",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(activity.getString(R.string.update_now), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals(activity.getString(R.string.update_later), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
    }

    @Test
    fun noPromptForSameVersionOrApkOnAnotherHost() {
        for ((code, apkUrl) in listOf(42 to "/app/happy.apk", 43 to "http://downloads.invalid/app/happy.apk")) {
            version(code, apkUrl)
            settle(launch().get())
            assertNull(ShadowDialog.getLatestDialog())
        }
    }
}
