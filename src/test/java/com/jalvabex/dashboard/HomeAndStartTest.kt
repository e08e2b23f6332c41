/*
 * Exercises MainActivity, ConnectActivity, ScanMenuActivity, SettingsActivity, BootReceiver and
 * the app's crash handler under Robolectric, mostly by clicking a view and reading the next intent
 * the application was asked to start. State passes between the pieces through the "settings"
 * preferences: registration, trial records, the saved adapter address and auto_start are written
 * first, and then the screen is built or the click is made. next() takes the oldest started intent
 * that has not been read yet, so it returns null when a click started nothing. Dialog checks read
 * whichever alert dialog was shown last.
 */
package com.jalvabex.dashboard

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.jalvabex.stubs.AdapterStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The home menu, the connect screen, start on boot, the crash trail and the probe's entry. */
@RunWith(RobolectricTestRunner::class)
class HomeAndStartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * One fixed VIN, used wherever a test needs a registered car.
     */
    private val vin = "1HGCM82633A004352"

    /**
     * Builds a fresh MainActivity on each call, so its startup checks, such as the trial and crash
     * dialogs, run again every time.
     */
    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun next() = shadowOf(app).nextStartedActivity
    private fun dialogTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

    @Test
    fun homeMenuShowsItsLinesAndExplainsTheLock() {
        // The adapter name and the car's year and make set here are read by the home screen and
        // shown on it.
        prefs.edit().putString("adapter_name", "OBDII").putString("car_year", "2003").putString("car_make", "Honda").apply()
        // Stores a newer release, so the version line offers an update and a tap on it opens the
        // update dialog.
        AppUpdate.remember(prefs, Registration.Release(98, "1.97", "https://download.example/app.apk", null))
        val main = home()
        assertEquals("OBDII  ·  Bluetooth Classic", main.findViewById<TextView>(R.id.adapterStatus).text)
        assertEquals("2003 Honda", main.findViewById<TextView>(R.id.carSubtitle).text)
        val version = main.findViewById<TextView>(R.id.appVersion)
        assertTrue(version.text.contains("UPDATE TO v1.97"))
        version.performClick()
        assertEquals("Update available — v1.97", dialogTitle())

        // A locked tile is dimmed, says so, and a tap explains the lock instead of opening it.
        val gauges = main.findViewById<View>(R.id.tileGauges)
        // No car is registered yet, so the gauges tile is dimmed to 0.4 alpha.
        assertEquals(0.4f, gauges.alpha)
        gauges.performClick()
        assertEquals(FreeTrial.lockedMessage(prefs), ShadowToast.getTextOfLatestToast())
        // The locked tap starts no activity, so no intent is waiting.
        assertNull(next())

        // Each of the demo list's nine previews opens its screen in demo mode.
        main.findViewById<View>(R.id.tileDemo).performClick()
        val list = (ShadowAlertDialog.getLatestDialog() as AlertDialog).listView
        // Each preview is clicked in list order. The activity it starts must carry demo=true, and
        // its short class name is collected.
        val opened = (0 until list.adapter.count).map { i ->
            list.performItemClick(list, i, i.toLong())
            next().also { assertTrue(it.getBooleanExtra("demo", false)) }.component!!.shortClassName
        }
        // MonitorTestActivity appears twice, once for each of two separate previews.
        assertEquals(listOf(".DashboardActivity", ".LiveGraphActivity", ".StatsActivity", ".ScanActivity",
            ".MonitorTestActivity", ".MonitorTestActivity", ".ReadinessActivity", ".BatteryTestActivity",
            ".AdapterTestActivity"), opened)
    }

    @Test
    fun unreachableLicenceServerChangesNothingStored() {
        Garage.registered(prefs, vin)
        Registration.saveToken(prefs, vin, "t1")
        // Records an active trial for the registered VIN, so the tile is unlocked while the
        // licence check runs.
        FreeTrial.record(prefs, vin, 9000, null)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Reporting an internet connection makes the startup licence check try the server. That
        // attempt must fail without touching stored state.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val main = home()
        val line = main.findViewById<TextView>(R.id.trialLine)
        assertTrue(line.text.startsWith("FREE TRIAL  ·  2 hours left"))
        // The startup check runs on its own thread; give it time to fail.
        repeat(50) { Thread.sleep(40); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(listOf(vin), Registration.registeredVins(prefs))
        assertEquals("t1", Registration.tokenFor(prefs, vin))
        assertEquals(FreeTrial.State.ACTIVE, FreeTrial.state(prefs, vin))
        // A still-active trial keeps the gauges tile at full opacity.
        assertEquals(1.0f, main.findViewById<View>(R.id.tileGauges).alpha)
    }

    @Test
    fun endedTrialIsToldOnceAndRegisteredCarOpensTheGauges() {
        Garage.registered(prefs, vin)
        // Recording 0 makes the trial read as ended, and the first home screen reports that.
        FreeTrial.record(prefs, vin, 0, null)
        home()
        assertEquals("Free trial ended", dialogTitle())
        ShadowAlertDialog.reset()
        // A second home screen shows no dialog, so the ended trial is reported only once.
        home()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // Behind the lock: the gauges open on the saved adapter, or the connect screen picks one.
        FreeTrial.clear(prefs, vin)
        // With no saved adapter, the gauges tile sends the user to the connect screen with
        // next=dashboard.
        home().findViewById<View>(R.id.tileGauges).performClick()
        assertEquals("dashboard", next().getStringExtra("next"))
        prefs.edit().putString("adapter_address", AdapterStandIn.CLASSIC_ADDRESS).apply()
        home().findViewById<View>(R.id.tileGauges).performClick()
        val gauges = next()
        assertEquals(".DashboardActivity", gauges.component!!.shortClassName)
        assertEquals(AdapterStandIn.CLASSIC_ADDRESS, gauges.getStringExtra("address"))

        // SCAN & TESTS opens its menu, whose five tiles open their tests on the saved adapter.
        home().findViewById<View>(R.id.tileScan).performClick()
        assertEquals(".ScanMenuActivity", next().component!!.shortClassName)
        val menu = Robolectric.buildActivity(ScanMenuActivity::class.java).setup().get()
        // Each tile's started class name is joined with its kind extra, or with nothing when there
        // is none. That is how the two MonitorTestActivity tiles are told apart.
        val tests = listOf(R.id.tileFullScan, R.id.tileO2, R.id.tileEvap, R.id.tileReadiness, R.id.tileBattery).map {
            menu.findViewById<View>(it).performClick()
            next().let { i -> i.component!!.shortClassName + (i.getStringExtra("kind") ?: "") }
        }
        assertEquals(listOf(".ScanActivity", ".MonitorTestActivityo2", ".MonitorTestActivityevap",
            ".ReadinessActivity", ".BatteryTestActivity"), tests)
    }

    @Test
    fun connectScreenListsChoosesAndOpensTheNamedScreen() {
        AdapterStandIn.install(app)
        // Denied, the permission is asked again at the scan button, and no scan starts without it.
        val denied = Robolectric.buildActivity(ConnectActivity::class.java).setup().get()
        // ConnectActivity asks for its permissions on setup. The answer is faked as every
        // permission denied.
        val asked = shadowOf(denied).lastRequestedPermission
        denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        denied.findViewById<Button>(R.id.scanButton).performClick()
        // The button label stays unchanged and a new permission request is made, so the scan asks
        // again instead of starting.
        assertEquals("Scan for BLE devices", denied.findViewById<Button>(R.id.scanButton).text)
        assertNotSame(asked, shadowOf(denied).lastRequestedPermission)

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val screens = mapOf("dashboard" to "Dashboard", "register" to "Register", "battery" to "BatteryTest",
            "o2" to "MonitorTest", "evap" to "MonitorTest", "scan" to "Scan", "graph" to "LiveGraph",
            "probe" to "Probe", "readiness" to "Readiness", "stats" to "Stats")
        // For each next value, picking the BLE entry, the second in the list after the classic
        // adapter, opens the matching screen with ble=true and finishes the connect screen.
        for ((nextName, screen) in screens) {
            val connect = Robolectric.buildActivity(ConnectActivity::class.java,
                Intent(app, ConnectActivity::class.java).putExtra("next", nextName)).setup().get()
            connect.findViewById<View>(R.id.scanButton).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val list = connect.findViewById<ListView>(R.id.deviceList)
            assertEquals(listOf(AdapterStandIn.CLASSIC_ADDRESS, AdapterStandIn.BLE_ADDRESS),
                (0 until list.adapter.count).map { (list.adapter.getItem(it) as ConnectActivity.DeviceEntry).address })
            list.performItemClick(list, 1, 1)
            val opened = next()
            assertEquals(".${screen}Activity", opened.component!!.shortClassName)
            assertTrue(opened.getBooleanExtra("ble", false))
            assertTrue(connect.isFinishing)
        }
        // The last device picked, the BLE adapter, is saved as the adapter address.
        assertEquals(AdapterStandIn.BLE_ADDRESS, prefs.getString("adapter_address", ""))

        val connect = Robolectric.buildActivity(ConnectActivity::class.java).setup().get()
        connect.findViewById<View>(R.id.testButton).performClick()
        // The test button uses the saved address without a new scan.
        assertEquals(AdapterStandIn.BLE_ADDRESS, next().getStringExtra("address"))
        connect.findViewById<View>(R.id.manualVinButton).performClick()
        assertTrue(next().getBooleanExtra("manual", false))
    }

    @Test
    fun settingsOffersTheProbeWithTheJdmOption() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val run = settings.findViewById<View>(R.id.runProbe)
        // The probe button stays hidden until the JDM Toyota option is turned on.
        assertEquals(View.GONE, run.visibility)
        settings.findViewById<View>(R.id.jdmToyota).performClick()
        assertEquals(View.VISIBLE, run.visibility)
        run.performClick()
        // With no saved adapter, the probe goes through the connect screen first.
        assertEquals(ConnectActivity.NEXT_PROBE, next().getStringExtra("next"))
        prefs.edit().putString("adapter_address", AdapterStandIn.CLASSIC_ADDRESS).apply()
        // The same button, on the same activity, now opens the probe directly, so the saved
        // address is read at click time.
        run.performClick()
        assertEquals(".ProbeActivity", next().component!!.shortClassName)
    }

    @Test
    fun bootOpensTheGaugesOnlyWhenUnlocked() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // With default settings, boot starts nothing.
        BootReceiver().onReceive(app, boot)
        assertNull(next())
        prefs.edit().putBoolean("auto_start", true).putString("adapter_address", AdapterStandIn.CLASSIC_ADDRESS).apply()
        BootReceiver().onReceive(app, boot)
        // Auto-start with a saved adapter but no registered car opens the home screen instead of
        // the locked gauges.
        assertEquals(".MainActivity", next().component!!.shortClassName)
        Garage.registered(prefs, vin)
        BootReceiver().onReceive(app, boot)
        assertEquals(".DashboardActivity", next().component!!.shortClassName)
    }

    @Test
    fun crashTrailIsShownOnce() {
        // Calls the app's default uncaught-exception handler directly. It writes the crash file
        // without bringing the test down.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(File(app.filesDir, App.CRASH_FILE).exists())
        home()
        assertEquals("The app closed unexpectedly last time", dialogTitle())
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("boom"))
        // The home screen shows the trail and then deletes the file, so it is not shown again.
        assertFalse(File(app.filesDir, App.CRASH_FILE).exists())
    }
}
