/*
 * Keeps reminder settings in one private SharedPreferences file. applyJson parses a JSON payload
 * and either writes every field through save or wipes the file with clear. The getters read each
 * field back with fixed fallbacks, so callers get "19:00" and "dashboard" before anything is
 * stored. The last-fired key lives in the same file, so clear erases it too.
 */
package com.welreria.happy

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

object VocabRemindStore {
    private const val PREFS = "vocab_app_remind"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_TIME = "remind_time"
    private const val KEY_API_BASE = "api_base"
    private const val KEY_TOKEN = "token"
    private const val KEY_OPEN_HASH = "open_hash"
    private const val KEY_LAST_FIRED = "last_fired_key"

    /**
     * Uses the application context, so every Context passed in resolves to the same file.
     */
    fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun save(
        ctx: Context,
        enabled: Boolean,
        time: String,
        apiBase: String,
        token: String,
        openHash: String,
    ) {
        // apply() writes asynchronously. A blank openHash is stored as "dashboard", matching the
        // default openHash() returns.
        prefs(ctx).edit()
            .putBoolean(KEY_ENABLED, enabled)
            .putString(KEY_TIME, time)
            .putString(KEY_API_BASE, apiBase)
            .putString(KEY_TOKEN, token)
            .putString(KEY_OPEN_HASH, openHash.ifBlank { "dashboard" })
            .apply()
    }

    fun clear(ctx: Context) {
        prefs(ctx).edit().clear().apply()
    }

    fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ENABLED, false)

    fun remindTime(ctx: Context): String = prefs(ctx).getString(KEY_TIME, "19:00") ?: "19:00"

    fun apiBase(ctx: Context): String = prefs(ctx).getString(KEY_API_BASE, "") ?: ""

    fun token(ctx: Context): String = prefs(ctx).getString(KEY_TOKEN, "") ?: ""

    fun openHash(ctx: Context): String = prefs(ctx).getString(KEY_OPEN_HASH, "dashboard") ?: "dashboard"

    /**
     * Not touched by save, so re-saving settings keeps the last recorded key.
     */
    fun lastFiredKey(ctx: Context): String = prefs(ctx).getString(KEY_LAST_FIRED, "") ?: ""

    fun setLastFiredKey(ctx: Context, key: String) {
        prefs(ctx).edit().putString(KEY_LAST_FIRED, key).apply()
    }

    /**
     * @return true if saved and usable, false if cleared / invalid
     */
    fun applyJson(ctx: Context, raw: String): Boolean {
        return try {
            val j = JSONObject(raw)
            val enabled = j.optBoolean("enabled", false)
            val time = j.optString("remind_time", "19:00").ifBlank { "19:00" }
            // Whitespace is trimmed first, then trailing slashes, e.g. " /v1// " becomes "/v1".
            val apiBase = j.optString("api_base", "").trim().trimEnd('/')
            val token = j.optString("token", "").trim()
            val openHash = j.optString("open_hash", "dashboard").ifBlank { "dashboard" }
            // Saving needs enabled plus a non-empty base and token. Any other payload, including
            // enabled=false, erases all stored settings and the last-fired key.
            if (enabled && apiBase.isNotEmpty() && token.isNotEmpty()) {
                save(ctx, true, time, apiBase, token, openHash)
                true
            } else {
                clear(ctx)
                false
            }
        } catch (e: Exception) {
            false
        }
    }
}
