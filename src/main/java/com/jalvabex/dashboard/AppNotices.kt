package com.jalvabex.dashboard

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

/**
 * Remembers which notices were dismissed and which the portal hasn't seen read yet.
 *
 * Pure key-value bookkeeping over comma-separated [SharedPreferences] strings: the dismissal
 * ledger keeps a notice the owner has already swiped away from resurfacing, and the unreported
 * set makes close-marking survive a failed first request.
 */
object AppNotices {
    private const val DISMISSED = "notices_dismissed"
    private const val UNREPORTED = "notices_unreported"

    /** Only the newest ids are kept. */
    private const val KEEP = 50

    /** Whether the owner already dismissed this notice on this device. */
    fun wasDismissed(prefs: SharedPreferences, notice: Registration.Notice) =
        notice.id in ids(prefs, DISMISSED)

    fun markDismissed(prefs: SharedPreferences, notice: Registration.Notice) {
        prefs.edit().putString(DISMISSED, encode(ids(prefs, DISMISSED) + notice.id)).apply()
    }

    /**
     * The owner closed and confirmed the message: mark it read on the portal now, or park it
     * in the unreported set for [retryReports].
     */
    fun reportClosed(
        prefs: SharedPreferences,
        notice: Registration.Notice,
        baseUrl: String = "https://www.portal.example",
    ) {
        val reported = Registration.markNoticeRead(notice, baseUrl)
        // The id is removed first so it is stored only once. A failed report re-appends it at the
        // end, as the newest.
        val unreported = ids(prefs, UNREPORTED) - notice.id
        // Both keys go in one edit, so the id set and the vin pairs are written together.
        prefs.edit()
            .putString(UNREPORTED, encode(if (reported) unreported else unreported + notice.id))
            .putString("notices_unreported_vins", encodeVins(prefs, notice, reported))
            .apply()
    }

    /** Re-send every notice whose close-read the portal never acknowledged (offline earlier). */
    fun retryReports(prefs: SharedPreferences, baseUrl: String = "https://www.portal.example") {
        val unreported = ids(prefs, UNREPORTED)
        if (unreported.isEmpty()) return
        val vins = vinsByNotice(prefs)
        for (noticeId in unreported) {
            // An id with no stored vin is skipped here and stays in the unreported set.
            val vin = vins[noticeId] ?: continue
            reportClosed(prefs, Registration.Notice(noticeId, vin, "message", "", null, null), baseUrl)
            // reportClosed re-added the id if this retry also failed; if it succeeded the
            // id is gone. Either way the loop is bounded by what was unreported when it started.
        }
    }

    /**
     * Open a purchase link in the browser. Returns false when no activity can handle
     * it (e.g. a corrupt link).
     */
    fun openPurchase(context: Context, url: String): Boolean = try {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        true
    } catch (_: ActivityNotFoundException) {
        false
    }

    /**
     * A missing or empty pref splits to a single blank entry, which toLongOrNull drops, so this
     * yields an empty list. Malformed entries are skipped as well.
     */
    private fun ids(prefs: SharedPreferences, key: String): List<Long> =
        (prefs.getString(key, "") ?: "").split(',')
            .mapNotNull { it.trim().toLongOrNull() }

    /**
     * distinct() keeps an id's first position, so re-adding a known id does not move it.
     * takeLast(KEEP) then drops the oldest, e.g. 51 distinct ids lose the first one.
     */
    private fun encode(ids: List<Long>): String = ids.distinct().takeLast(KEEP).joinToString(",")

    // --- unreported vins (`noticeId:vin` pairs) --------------------------------------------

    /** Parses the `noticeId:vin` pairs stored as one comma-separated string pref. */
    private fun vinsByNotice(prefs: SharedPreferences): Map<Long, String> =
        (prefs.getString("notices_unreported_vins", "") ?: "").split(',')
            .mapNotNull { pair ->
                val parts = pair.split(':')
                // Pairs without a numeric id or a non-empty vin are dropped.
                val id = parts.getOrNull(0)?.trim()?.toLongOrNull() ?: return@mapNotNull null
                val vin = parts.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                id to vin
            }
            .toMap()

    private fun encodeVins(prefs: SharedPreferences, notice: Registration.Notice, reported: Boolean): String {
        val map = vinsByNotice(prefs).toMutableMap()
        if (reported) map.remove(notice.id) else map[notice.id] = notice.vin
        // The parsed map keeps insertion order. Updating an existing id keeps its slot, and new
        // ids go last, so takeLast keeps the newest KEEP pairs.
        return map.entries.toList().takeLast(KEEP).joinToString(",") { "${it.key}:${it.value}" }
    }
}
