package com.jalvabex.dashboard

import android.content.Context
import android.content.SharedPreferences
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Onboarding funnel telemetry. Every post is a fixed allowlist: install id,
 * step name, app version, device model, Android version, an optional scrubbed
 * detail, the installer package and the first-install time. Fire-and-forget:
 * a failed post is dropped silently.
 *
 * Steps are deduped in-process on step plus detail, so each combination is
 * sent at most once per process.
 */
object Funnel {

    // Funnel step names.
    const val APP_OPEN = "app_open"
    const val BLE_SCAN = "ble_scan"
    const val ADAPTER_CHOSEN = "adapter_chosen"
    const val ADAPTER_CONNECTED = "adapter_connected"
    const val ADAPTER_SCREEN = "adapter_screen"
    const val VIN_READ = "vin_read"
    const val REGISTER_SENT = "register_sent"
    const val VIN_TYPED = "vin_typed"
    const val VIN_READ_FAILED = "vin_read_failed"
    const val DEMO_OPEN = "demo_open"
    const val CAR_CONNECTED = "car_connected"
    const val CONNECT_FAILED = "connect_failed"
    const val NO_BLUETOOTH = "no_bluetooth"
    const val BLUETOOTH_DENIED = "bluetooth_denied"
    const val NO_PAIRED_ADAPTER = "no_paired_adapter"

    // Step|detail keys already sent by this process.
    private val sent = HashSet<String>()

    /**
     * There is one daemon thread, so posts go out one at a time in submission order, and a pending
     * post never keeps the process alive.
     */
    private val worker: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "obd-funnel").apply { isDaemon = true } }

    /**
     * The dedupe set is shared across callers, so it is only read and changed under its lock. The
     * payload is built on the calling thread, and only the network post goes to the worker.
     */
    fun track(context: Context, step: String, detail: String? = null) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        if (!enabled(prefs)) return
        // Cleaning runs before the dedupe key is formed. Two details that differ only in a masked
        // address or in whitespace therefore count as one step, and a blank detail is treated like
        // no detail.
        val d = detail?.let(::clean)?.takeIf(String::isNotBlank)
        synchronized(sent) {
            // A null detail and an empty detail give the same key, "step|".
            if (!sent.add("$step|${d.orEmpty()}")) return  // already reported this step with this detail
        }
        val payload = JSONObject()
            .put("install_id", installId(prefs))
            .put("event", step)
            .put("app_version", "1.96")
            .put("device", Registration.deviceName())
            .put("android_version", android.os.Build.VERSION.RELEASE ?: "")
        d?.let { payload.put("detail", it) }
        installSource(app)?.let { payload.put("installer", it) }
        installedAt(app)?.let { payload.put("installed_at", it) }
        // The base URL is read now, so the post uses the setting in force when the step was
        // tracked.
        val base = Registration.baseUrl(prefs)
        worker.execute {
            try {
                Registration.postQuietly("event", payload, base)
            } catch (_: Exception) {
            }
        }
    }

    // Package that installed the app, or null when unknown.
    private fun installSource(context: Context): String? = try {
        val pm = context.packageManager
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            pm.getInstallSourceInfo(context.packageName).let {
                // The initiating package is preferred, and the installing package is the fallback
                // when it is absent.
                it.initiatingPackageName ?: it.installingPackageName
            }
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(context.packageName)
        }
    } catch (_: Exception) {
        null
    }

    // Epoch millis of first install, or null when unavailable.
    private fun installedAt(context: Context): Long? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
    } catch (_: Exception) {
        null
    }

    // A random uuid minted once and kept locally — an anonymous key that joins
    // the steps of one install, never anything derived from the device.
    private const val INSTALL_ID_KEY = "funnel_install_id"

    /**
     * The id is minted on first use and stored with apply(). A stored blank value is treated as
     * missing and replaced.
     */
    private fun installId(prefs: SharedPreferences): String =
        prefs.getString(INSTALL_ID_KEY, null)?.takeIf(String::isNotBlank) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(INSTALL_ID_KEY, it).apply()
        }

    // MAC-shaped tokens are masked, whitespace collapsed and the length capped.
    private fun clean(detail: String): String =
        detail
            .replace(Regex("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}"), "<address>")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(DETAIL_MAX)

    // Always on.
    private fun enabled(prefs: SharedPreferences): Boolean = true

    /**
     * The cap applies after masking and trimming. For example, " 00-11-22-33-44-55   timeout "
     * becomes "<address> timeout".
     */
    private const val DETAIL_MAX = 160
}
