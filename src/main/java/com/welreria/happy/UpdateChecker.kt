/*
 * Reads a JSON version manifest from the origin of the app's start URL and, when it lists a higher
 * versionCode than the running build, offers an update, downloads the APK and hands it to the
 * system installer. Network work runs on one background executor, and every dialog and toast is
 * posted back to the main looper. The confirm button leads to startUpdate. When install permission
 * is missing, startUpdate stores the URL in pendingApkUrl and opens the system settings page. The
 * hosting activity must forward its onResume here so the stored download can resume once
 * permission is granted.
 */
package com.welreria.happy

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 检查服务器 /app/version.json，发现新版（versionCode > 42）后弹窗提示更新。
 *
 * 安全策略：
 * 1. 下载的 APK 文件地址必须与启动站点同 host，否则直接拒绝。
 * 2. 安装为用户主动操作。
 */
class UpdateChecker(private val activity: AppCompatActivity) {

    /** 当前应用的 versionCode。 */
    private val currentVersionCode = BuildConfig.VERSION_CODE

    /**
     * A single thread, so the manifest fetch and any APK download run one after another, never at
     * the same time.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * AlertDialog and Toast must be created on the main thread, so background results are posted
     * through this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /** 对话框是否正在显示，避免重复弹出。 */
    private var dialogShowing = false
    /** 已跳到系统授权页，等用户允许安装回来再自动下载。 */
    private var pendingApkUrl: String? = null

    /**
     * Any fetch or parse failure yields null and ends silently. An equal or lower remote
     * versionCode shows no prompt.
     */
    fun checkOnLaunch() {
        io.execute {
            val info = fetchVersion() ?: return@execute
            if (info.versionCode <= currentVersionCode) return@execute
            main.post { showPrompt(info) }
        }
    }

    /**
     * The stored URL is kept while permission is still denied, so a later resume can retry. It is
     * cleared before downloading, so a second resume does not start a duplicate download.
     */
    fun onResume() {
        val pending = pendingApkUrl ?: return
        if (!canInstallPackages()) return
        pendingApkUrl = null
        downloadAndInstall(pending)
    }

    // ---------- 内部 ----------

    private fun originBase(): String {
        val raw = activity.getString(R.string.start_url).trim()
        val uri = Uri.parse(raw)
        val scheme = uri.scheme ?: "https"
        // With no parsable host, the trimmed raw string is used as the base unchanged.
        val host = uri.host ?: return raw
        val port = uri.port
        return if (port > 0 && port != 80 && port != 443) {
            "$scheme://$host:$port"
        } else {
            "$scheme://$host"
        }
    }

    private fun fetchVersion(): Remote? {
        return try {
            val url = originBase().trimEnd('/') + "/app/version.json"
            val text = httpGet(url, timeoutMs = 8000) ?: return null
            val obj = JSONObject(text)
            // A missing, non-numeric or non-positive versionCode turns into null, so no prompt
            // appears.
            val code = obj.optInt("versionCode", 0)
            if (code <= 0) return null
            val apkRaw = obj.optString("apkUrl", "").trim()
            if (apkRaw.isEmpty()) return null
            val apkUrl = URL(URL(originBase() + "/"), apkRaw).toString()
            // Only the host is compared, case-insensitively. Scheme and port may differ.
            if (!sameHost(originBase(), apkUrl)) return null
            Remote(
                versionCode = code,
                versionName = obj.optString("versionName", code.toString()),
                apkUrl = apkUrl,
                notes = obj.optString("notes", "").trim()
            )
        } catch (_: Exception) {
            // Network, JSON and malformed-URL errors all end here, and the result is treated as
            // "no update".
            null
        }
    }

    private fun sameHost(base: String, other: String): Boolean {
        val a = Uri.parse(base).host?.lowercase(Locale.ROOT) ?: return false
        val b = Uri.parse(other).host?.lowercase(Locale.ROOT) ?: return false
        return a == b
    }

    private fun showPrompt(info: Remote) {
        // dialogShowing blocks a second prompt while one is open. It is reset only by the dismiss
        // listener below.
        if (activity.isFinishing || dialogShowing) return
        dialogShowing = true
        val msg = buildString {
            append(activity.getString(R.string.update_available_message, info.versionName))
            if (info.notes.isNotEmpty()) {
                append("\n\n")
                append(info.notes)
            }
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.update_available_title)
            .setMessage(msg)
            .setPositiveButton(R.string.update_now) { _, _ ->
                startUpdate(info.apkUrl)
            }
            .setNegativeButton(R.string.update_later, null)
            .setOnDismissListener { dialogShowing = false }
            .show()
    }

    /**
     * The permission check happens at click time, not at prompt time, because the user may have
     * changed the setting in between.
     */
    private fun startUpdate(apkUrl: String) {
        if (!canInstallPackages()) {
            pendingApkUrl = apkUrl
            Toast.makeText(activity, R.string.update_install_permission, Toast.LENGTH_LONG).show()
            try {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}"),
                    ),
                )
            } catch (_: ActivityNotFoundException) {
                // If no settings screen exists, the URL is dropped so onResume never tries to
                // download without permission.
                pendingApkUrl = null
            }
            return
        }
        downloadAndInstall(apkUrl)
    }

    private fun canInstallPackages(): Boolean {
        // Before Android O there is no per-app install permission to check, so installing is
        // treated as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return activity.packageManager.canRequestPackageInstalls()
    }

    private fun downloadAndInstall(apkUrl: String) {
        // A non-cancelable dialog keeps the user from starting another update while the download
        // runs.
        val progress = AlertDialog.Builder(activity)
            .setMessage(R.string.update_downloading)
            .setCancelable(false)
            .show()
        io.execute {
            val apk = try {
                downloadApk(apkUrl)
            } catch (_: Exception) {
                null
            }
            main.post {
                if (progress.isShowing) progress.dismiss()
                // A null apk covers HTTP errors, short files and signer mismatches, because
                // downloadApk throws for each of them.
                if (apk == null || activity.isFinishing) {
                    Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_LONG).show()
                    return@post
                }
                installApk(apk)
            }
        }
    }

    private fun downloadApk(apkUrl: String): File {
        // A fixed name in the cache directory means each download overwrites the previous file.
        val out = File(activity.cacheDir, "happy-update.apk")
        if (out.exists()) out.delete()
        val conn = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 120_000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "*/*")
        }
        try {
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("http ${conn.responseCode}")
            }
            conn.inputStream.use { input ->
                FileOutputStream(out).use { output -> input.copyTo(output) }
            }
            // Files under 1 KiB are rejected before the signature is parsed.
            if (out.length() < 1024L) throw IllegalStateException("apk too small")
            if (!isSignedLikeThisApp(out)) {
                out.delete()
                throw IllegalStateException("apk signer mismatch")
            }
            return out
        } finally {
            conn.disconnect()
        }
    }

    /**
     * On P and later, every content signer of the archive must be a certificate the installed
     * package also holds. Earlier versions require the two signature sets to be equal. Both
     * branches first require a matching package name.
     */
    private fun isSignedLikeThisApp(file: File): Boolean {
        val pm = activity.packageManager
        val own = activity.packageName
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
                ?: return false
            if (archive.packageName != own) return false
            val signers = archive.signingInfo?.apkContentsSigners ?: return false
            signers.isNotEmpty() && signers.all {
                pm.hasSigningCertificate(own, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
            }
        } else {
            @Suppress("DEPRECATION")
            val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)
                ?: return false
            if (archive.packageName != own) return false
            @Suppress("DEPRECATION")
            val installed = pm.getPackageInfo(own, PackageManager.GET_SIGNATURES).signatures
            @Suppress("DEPRECATION")
            val downloaded = archive.signatures
            if (installed.isNullOrEmpty() || downloaded.isNullOrEmpty()) return false
            // Comparing as sets ignores order and duplicates, and relies on Signature.equals.
            installed.toSet() == downloaded.toSet()
        }
    }

    private fun installApk(file: File) {
        // The authority is built from the package name. It must match a FileProvider declared for
        // that authority.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI without the app exposing the
            // raw cache file.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            activity.startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns null for non-2xx responses. Connection and read exceptions propagate to the caller,
     * where fetchVersion catches them.
     */
    private fun httpGet(url: String, timeoutMs: Int): String? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
        }
        try {
            if (conn.responseCode !in 200..299) return null
            return conn.inputStream.use { input ->
                InputStreamReader(input, Charsets.UTF_8).buffered().use { it.readText() }
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Holds a validated manifest: a positive code and a same-host absolute apkUrl. versionName
     * falls back to the code as text.
     */
    private data class Remote(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val notes: String,
    )
}
