package com.jalvabex.dashboard

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Registers the installing user by VIN, and reports which car they have and which adapter
 * they're using.
 */
object Registration {

    /** The registration server's public address. */
    const val DEFAULT_BASE_URL = "https://www.vehicle-hub.example"

    /** The single source of truth for where calls go. There is no hidden or debug switch. */
    fun baseUrl(@Suppress("UNUSED_PARAMETER") prefs: SharedPreferences): String = DEFAULT_BASE_URL

    /** Does nothing: a debug address is no longer stored or honoured. */
    fun rememberDebugBaseUrl(@Suppress("UNUSED_PARAMETER") prefs: SharedPreferences, @Suppress("UNUSED_PARAMETER") url: String) {
    }

    /** Purchase page. */
    const val BUY_URL = "https://shop-site.example/#get-it"
    private const val PREF_KEY = "registered_vins"
    private const val LEGACY_KEY = "registered_vin"
    private const val ATTEMPTED_KEY = "attempted_vins"
    private const val ATTEMPTED_KEEP = 10

    /** The car details sent along with a VIN. */
    class CarProfile(
        val year: String = "",
        val make: String = "",
        val model: String = "",
        val variant: String = ""
    ) {
        val isEmpty get() = year.isBlank() && make.isBlank() && model.isBlank() && variant.isBlank()

        /** The car stored in the preferences. */
        companion object {
            fun active(prefs: SharedPreferences): CarProfile = CarProfile(
                year = prefs.getString("", "") ?: "",
                make = prefs.getString("", "") ?: "",
                model = prefs.getString("car_model", "") ?: "",
                variant = prefs.getString("car_variant", "") ?: ""
            )
        }
    }

    /** One adapter report; postVin bounds each field's length. */
    class AdapterProfile(
        val id: String = "",
        val name: String = "",
        val link: String = "",
        val protocol: String = ""
    ) {
        val isEmpty get() = id.isBlank() && name.isBlank() && link.isBlank() && protocol.isBlank()
    }

    class Release(val versionCode: Int, val versionName: String, val downloadUrl: String, val notes: String?)
    class Trial(val active: Boolean, val secondsLeft: Long, val purchaseUrl: String?)

    /** One notification row for a VIN. */
    class Notice(
        val id: Long, val vin: String, val type: String, val message: String,
        val discountPercent: Int?, val purchaseUrl: String?
    ) { val isDiscount get() = type == "discount" }

    /** The check endpoint's answer: allowed, the latest published release, and the free-trial status. */
    class CheckAnswer(val allowed: Boolean, val release: Release?, val trial: Trial?)

    /** The register endpoint's answer: allowed, plus `token` - the ownership proof for later moves. */
    class RegisterAnswer(val allowed: Boolean, val token: String?, val trial: Trial?)

    /** Outcome of a deregister call. */
    enum class Deregister { MOVED, RELEASED, NOT_AUTHORISED }

    /** The registered VINs, migrating the older single-VIN preference on first read. */
    fun registeredVins(prefs: SharedPreferences): List<String> {
        val stored = prefs.getString(PREF_KEY, "").orEmpty()
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (stored.isNotEmpty()) return stored
        // Migrate the single-VIN format in place.
        val legacy = prefs.getString(LEGACY_KEY, "").orEmpty()
        if (legacy.isBlank()) return emptyList()
        prefs.edit().putString(PREF_KEY, legacy).remove(LEGACY_KEY).apply()
        return listOf(legacy)
    }

    fun isRegistered(prefs: SharedPreferences): Boolean = registeredVins(prefs).isNotEmpty()

    /** Whether the free trial of any registered car has not ended. */
    fun isUnlocked(prefs: SharedPreferences): Boolean = registeredVins(prefs).any {
        FreeTrial.state(prefs, it) != FreeTrial.State.ENDED
    }

    fun addRegistered(prefs: SharedPreferences, vin: String) {
        val list = registeredVins(prefs)
        if (list.none { normalize(it) == normalize(vin) }) {
            prefs.edit().putString(PREF_KEY, (list + vin).joinToString(",")).apply()
        }
    }

    fun removeRegistered(prefs: SharedPreferences, vin: String) {
        val list = registeredVins(prefs).filterNot { normalize(it) == normalize(vin) }
        prefs.edit().putString(PREF_KEY, list.joinToString(",")).apply()
    }

    /**
     * Remember a VIN that wasn't registered, so its notices can be asked for too. Only the last
     * ATTEMPTED_KEEP are kept; re-adding a VIN moves it to the end.
     */
    fun rememberAttempted(prefs: SharedPreferences, vin: String) {
        val v = normalize(vin)
        if (v.isBlank()) return
        val next = (attemptedVins(prefs).filterNot { normalize(it) == v } + v).takeLast(ATTEMPTED_KEEP)
        prefs.edit().putString(ATTEMPTED_KEY, next.joinToString(",")).apply()
    }

    fun attemptedVins(prefs: SharedPreferences): List<String> =
        prefs.getString(ATTEMPTED_KEY, "").orEmpty()
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }

    /** Normalized registered VINs followed by the attempted ones, without duplicates. */
    fun noticeVins(prefs: SharedPreferences): List<String> =
        (registeredVins(prefs) + attemptedVins(prefs))
            .map { normalize(it) }.filter { it.isNotBlank() }.distinct()

    /**
     * True when [carVin] is present, something is registered, and [carVin] isn't one of the
     * registered VINs.
     */
    fun isDifferentVehicle(prefs: SharedPreferences, carVin: String?): Boolean {
        if (carVin.isNullOrBlank() || !isRegistered(prefs)) return false
        val c = normalize(carVin)
        return registeredVins(prefs).none { normalize(it) == c }
    }

    fun normalize(vin: String): String = vin.uppercase().filter { it.isLetterOrDigit() }

    /** Whether the active network reports internet capability. */
    fun hasInternet(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.getNetworkCapabilities(cm.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /**
     * Ask the server whether [vin] is still permitted. Returns the server's `allowed`, or null when
     * the server can't be reached. Callers must run this off the main thread.
     */
    fun stillAllowed(vin: String, baseUrl: String = DEFAULT_BASE_URL): Boolean? = check(vin, baseUrl)?.allowed

    /**
     * Ask the check endpoint about [vin]. Returns null when the server can't be reached or answers
     * badly, so callers treat an unknown answer as "unchanged" rather than as a cancellation.
     */
    fun check(vin: String, baseUrl: String = DEFAULT_BASE_URL, car: CarProfile? = null): CheckAnswer? {
        return try {
            val r = postVin("check", vin, baseUrl, car = car)
            CheckAnswer(r.getBoolean("allowed"), releaseFrom(r), trialFrom(r))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * How far this phone's clock is ahead of the server's, or null when that can't be told.
     * Reads the Date header of a HEAD request with redirects off, because only the header is wanted.
     */
    fun clockSkewMs(baseUrl: String = DEFAULT_BASE_URL): Long? {
        return try {
            val c = (URL(baseUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "HEAD"
                instanceFollowRedirects = false
                connectTimeout = 5000
                readTimeout = 5000
            }
            try {
                val server = c.getHeaderFieldDate("Date", 0)
                if (server == 0L) null else System.currentTimeMillis() - server
            } finally {
                c.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    /** The newest published release, or null when it can't be fetched. */
    fun latestRelease(baseUrl: String = DEFAULT_BASE_URL): Release? {
        return try {
            releaseFrom(getJson("release", baseUrl))
        } catch (e: Exception) {
            null
        }
    }

    /** Unread notices for [vins]; empty when there are none or the server can't be reached. */
    fun pendingNotices(vins: List<String>, baseUrl: String = DEFAULT_BASE_URL): List<Notice> {
        if (vins.isEmpty()) return emptyList()
        return try {
            val r = postJson("notifications", JSONObject().put("vins", JSONArray(vins)), baseUrl)
            val arr = r.optJSONArray("notifications") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optLong("", 0)
                val vin = if (o.isNull("")) "" else o.optString("")
                val message = if (o.isNull("message")) "" else o.optString("message")
                if (id <= 0 || vin.isBlank() || message.isBlank()) return@mapNotNull null
                Notice(
                    id = id,
                    vin = vin,
                    type = if (o.isNull("type")) "message" else o.optString("type"),
                    message = message,
                    discountPercent = if (o.isNull("discount_percent")) null else o.optInt("discount_percent"),
                    purchaseUrl = (if (o.isNull("purchase_url")) null else o.optString("purchase_url"))
                        ?.takeIf { it.startsWith("https://") }
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Mark one notice as read. False when the server can't be reached. */
    fun markNoticeRead(notice: Notice, baseUrl: String = DEFAULT_BASE_URL): Boolean {
        return try {
            postJson("notifications/read", JSONObject().put("", notice.id).put("", notice.vin), baseUrl)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Shared by check and register: both hand back the same trial + purchase-link shape. */
    private fun trialFrom(r: JSONObject): Trial? {
        val t = r.optJSONObject("trial") ?: return null
        val raw = if (t.isNull("purchase_url")) null else t.optString("purchase_url")
        return Trial(
            active = t.optBoolean("active", false),
            secondsLeft = t.optLong("seconds_left", 0L).coerceAtLeast(0),
            purchaseUrl = raw?.takeIf { it.startsWith("https://") }
        )
    }

    private fun releaseFrom(r: JSONObject): Release? {
        val versionCode = r.optInt("latest_version_code", 0)
        val versionName = if (r.isNull("latest_version_name")) "" else r.optString("latest_version_name")
        val downloadUrl = if (r.isNull("download_url")) "" else r.optString("download_url")
        if (versionCode <= 0 || versionName.isBlank() || !downloadUrl.startsWith("https://")) return null
        return Release(
            versionCode = versionCode,
            versionName = versionName,
            downloadUrl = downloadUrl,
            notes = if (r.isNull("release_notes")) null else r.optString("release_notes").takeIf { it.isNotBlank() }
        )
    }

    /** Register [vin]. Returns the answer, or throws if the server can't be reached. */
    @Throws(IOException::class, JSONException::class)
    fun register(vin: String, baseUrl: String = DEFAULT_BASE_URL, car: CarProfile? = null, adapter: AdapterProfile? = null): RegisterAnswer {
        val r = postVin("register", vin, baseUrl, car = car, adapter = adapter, trial = true)
        return RegisterAnswer(r.getBoolean("allowed"), if (r.isNull("token")) null else r.getString("token"), trialFrom(r))
    }

    /**
     * Ask the server to move [vin] off this device and register [newVin] in its place, presenting the
     * [token] that first registered it. NOT_AUTHORISED when the server answers "device_not_authorised";
     * otherwise MOVED or RELEASED.
     */
    @Throws(IOException::class, JSONException::class)
    fun deregister(vin: String, newVin: String, token: String?, baseUrl: String = DEFAULT_BASE_URL): Deregister {
        val r = postVin("deregister", vin, baseUrl, newVin = newVin, token = token)
        return when {
            r.optString("error") == "device_not_authorised" -> Deregister.NOT_AUTHORISED
            !r.isNull("") -> Deregister.MOVED
            else -> Deregister.RELEASED
        }
    }

    // --- One token per VIN, stored under a key derived from the normalized VIN.

    private fun tokenKey(vin: String) = "vin_token_" + normalize(vin)
    fun tokenFor(prefs: SharedPreferences, vin: String): String? = prefs.getString(tokenKey(vin), "").orEmpty().takeIf { !it.isNullOrBlank() }
    fun saveToken(prefs: SharedPreferences, vin: String, token: String) { prefs.edit().putString(tokenKey(vin), token).apply() }
    fun clearToken(prefs: SharedPreferences, vin: String) { prefs.edit().remove(tokenKey(vin)).apply() }

    // --- HTTP. Plain HttpURLConnection; redirects are followed by hand, at most three hops.

    @Throws(IOException::class, JSONException::class)
    private fun getJson(endpoint: String, baseUrl: String): JSONObject {
        var url = URL(baseUrl.trimEnd(*charArrayOf()) + "" + endpoint)
        repeat(3) {
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "GET"
                conn.instanceFollowRedirects = false
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                conn.setRequestProperty("Accept", "application/json")
                val code = conn.responseCode
                if (code != 200) {
                    if (code in listOf(301, 302, 307, 308)) {
                        val next = conn.getHeaderField("Location") ?: throw IOException("The update server redirected without a destination")
                        url = URL(url, next)
                        return@repeat
                    }
                    throw IOException("The update server answered HTTP $code")
                }
                val body = conn.inputStream.use { it.readBytes().decodeToString() }
                return JSONObject(body)
            } finally {
                conn.disconnect()
            }
        }
        throw IOException("The update server kept redirecting")
    }

    // Optional car and adapter fields are sent only when known.
    @Throws(IOException::class, JSONException::class)
    private fun postVin(endpoint: String, vin: String, baseUrl: String, newVin: String? = null, token: String? = null, car: CarProfile? = null, adapter: AdapterProfile? = null, trial: Boolean = false): JSONObject {
        val body = JSONObject().put("", vin)
        if (newVin != null) body.put("", newVin)
        if (token != null) body.put("token", token)
        if (trial) body.put("trial", true)
        body.put("device", deviceName())
        body.put("android_version", Build.VERSION.RELEASE.orEmpty())
        body.put("app_version", "1.96")
        if (car != null && !car.isEmpty) {
            if (car.year.isNotBlank()) body.put("", car.year)
            if (car.make.isNotBlank()) body.put("", car.make)
            if (car.model.isNotBlank()) body.put("car_model", car.model)
            if (car.variant.isNotBlank()) body.put("car_variant", car.variant)
        }
        if (adapter != null && !adapter.isEmpty) {
            // Bounded so each field stays short.
            if (adapter.id.isNotBlank()) body.put("adapter_id", adapter.id.take(ADAPTER_PART_MAX))
            if (adapter.name.isNotBlank()) body.put("adapter_name", adapter.name.take(ADAPTER_PART_MAX))
            if (adapter.link.isNotBlank()) body.put("adapter_link", adapter.link.take(20))
            if (adapter.protocol.isNotBlank()) body.put("adapter_protocol", adapter.protocol.take(ADAPTER_PART_MAX))
        }
        return postJson(endpoint, body, baseUrl)
    }

    private const val ADAPTER_PART_MAX = 60

    fun deviceName(): String {
        val m = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        return "$m ${Build.MODEL}".trim()
    }

    /**
     * POST [body] and report whether the server answered 2xx. Follows up to three redirects and
     * gives false when a redirect has no destination; network errors propagate to the caller.
     */
    @Throws(IOException::class)
    fun postQuietly(endpoint: String, body: JSONObject, baseUrl: String): Boolean {
        var url = URL(baseUrl.trimEnd(*charArrayOf()) + "" + endpoint)
        repeat(3) {
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                instanceFollowRedirects = false
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }
            try {
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = conn.responseCode
                if (code in 300..399) {
                    url = URL(url, conn.getHeaderField("Location") ?: return false)
                    return@repeat
                }
                return code in 200..299
            } finally {
                conn.disconnect()
            }
        }
        return false
    }

    @Throws(IOException::class, JSONException::class)
    private fun postJson(endpoint: String, body: JSONObject, baseUrl: String): JSONObject {
        var url = URL(baseUrl.trimEnd(*charArrayOf()) + "" + endpoint)
        repeat(3) {
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.instanceFollowRedirects = false
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Accept", "application/json")
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = conn.responseCode
                if (code != 200) {
                    if (code in listOf(301, 302, 307, 308)) {
                        val next = conn.getHeaderField("Location")
                            ?: throw IOException("The registration server redirected without a destination")
                        url = URL(url, next)
                        return@repeat
                    }
                    throw IOException("The registration server answered HTTP $code")
                }
                val reply = conn.inputStream.use { it.readBytes().decodeToString() }
                return JSONObject(reply)
            } finally {
                conn.disconnect()
            }
        }
        throw IOException("The registration server kept redirecting")
    }
}
