package com.jalvabex.dashboard

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

/**
 * In-app updates: caches the release the portal advertises ([Registration.Release]) so the
 * owner can be told about it once and reach the download later without a round trip.
 */
object AppUpdate {
    private const val CODE = "update_code"
    private const val NAME = "update_name"
    private const val URL = "update_url"
    private const val NOTES = "update_notes"

    /** Highest advertised release already announced to the owner (versionCode). */
    private const val TOLD = "update_told_code"

    /** Remember an advertised release. */
    fun remember(prefs: SharedPreferences, release: Registration.Release) {
        // All four fields go in one edit, so pending() reads them as one release.
        prefs.edit()
            .putInt(CODE, release.versionCode)
            .putString(NAME, release.versionName)
            .putString(URL, release.downloadUrl)
            .putString(NOTES, release.notes.orEmpty())
            .apply()
    }

    /**
     * The pending (newer than installed) release, or null. Only https download links are
     * accepted; a bad cache yields null.
     */
    fun pending(prefs: SharedPreferences): Registration.Release? {
        // With nothing cached this reads 0, which fails the check below and yields null.
        val code = prefs.getInt(CODE, 0)
        // Not newer than the installed version code.
        if (code <= BuildConfig.VERSION_CODE) return null
        val name = prefs.getString(NAME, "").orEmpty()
        val url = prefs.getString(URL, "").orEmpty()
        if (name.isBlank() || !url.startsWith("https://")) return null
        // remember() stores absent notes as "", so blank reads back as null.
        val notes = prefs.getString(NOTES, "").orEmpty().ifBlank { null }
        return Registration.Release(code, name, url, notes)
    }

    /** The pending release if it hasn't been announced yet, else null. */
    fun unannounced(prefs: SharedPreferences): Registration.Release? =
        pending(prefs)?.takeIf { prefs.getInt(TOLD, 0) < it.versionCode }

    fun markAnnounced(prefs: SharedPreferences, release: Registration.Release) {
        // unannounced() compares with <, so announcing code 98 hides 98 but a later 99 is
        // announced again.
        prefs.edit().putInt(TOLD, release.versionCode).apply()
    }

    /** Open the download link in the browser; false if no app can handle it. */
    fun openDownload(context: Context, release: Registration.Release): Boolean = try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(release.downloadUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}
