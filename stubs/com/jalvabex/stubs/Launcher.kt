// The start: a short launcher that plays Android's part under Robolectric. It is not the app's
// code, and it never records a registration, so the licence check stays in force.
package com.jalvabex.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.os.Looper
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowListPopupWindow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Starts one screen of the app, the way a user would open it, and shows what it draws.
 *
 * System properties: `activity` (a class name in com.jalvabex.dashboard, MainActivity by
 * default), `extras` (comma-separated `key=value`; true/false and whole numbers are typed),
 * `seconds` (how long the app's threads and main looper run, 8 by default), `tap`
 * (comma-separated, one every two seconds: a view's id name such as `tileDemo`, or a text on
 * screen, in a row of a list or in a dialog's list, such as `Gauges`; a tap reaches the nearest
 * view that holds it and takes a click, as a finger's does; a drop-down list opens on a tap and
 * the next tap on one of its texts picks it; `long:NAME` long-presses it;
 * `NAME=TEXT` types TEXT into the text field NAME, `=TEXT` into the first one of the dialog
 * showing, else of the screen; `@X:Y` touches the screen at that point of target/screen.png),
 * `permissions` (`deny` answers each permission request with the system dialog's Don't allow).
 * Otherwise it grants the permissions a user would. It pairs the adapter stand-in, starts the
 * probe-log and speed-limit stand-ins and points the app's settings at them, drives along the stand-in's Main Street by GPS, follows the screens the app
 * opens by itself (pausing, stopping, closing and rebuilding screens as Android does), hands a screen's
 * result back to the screen that asked for it, keeps the app's clock in step with the wall clock,
 * prints every text on screen and saves a PNG of the last screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A landscape tablet of the size a dashboard mount holds, at one pixel per dp.
@org.robolectric.annotation.Config(qualifiers = "w1024dp-h600dp-land-mdpi", shadows = [Launcher.Rebuilt::class])
class Launcher {

    /**
     * Android rebuilds a screen that calls recreate() once that call has returned; the launcher
     * does it between ticks, so the new screen is built outside the old one's lifecycle call.
     */
    @Implements(Activity::class)
    class Rebuilt : ShadowActivity() {
        @Implementation
        override fun recreate() { asked.add(realActivity) }

        companion object { val asked = HashSet<Activity>() }
    }

    @Test
    fun launch() {
        // Frames move the app's clock only as the loop below does, so an animating screen does not
        // run it ahead of the wall clock (the trip integrates speed over it).
        ShadowChoreographer.setPaused(true)
        val app = RuntimeEnvironment.getApplication()
        val deny = System.getProperty("permissions") == "deny"
        if (!deny) grantPermissions(app)
        goOnline(app)
        // The OBD adapter and its car: a paired Classic adapter and an LE one that a scan finds.
        AdapterStandIn.install(app)
        val probeLogs = ProbeLogServer(File("target/probe-logs"))
        val tiles = SpeedLimitTileServer()
        app.getSharedPreferences("settings", Application.MODE_PRIVATE).edit()
            .putString("probe_upload_url", probeLogs.start())
            .putString("speed_limit_url", tiles.start())
            .commit()
        val name = System.getProperty("activity")?.takeIf { it.isNotBlank() } ?: "MainActivity"
        val intent = Intent(app, Class.forName("com.jalvabex.dashboard.$name")).putExtras(extras())
        val seconds = System.getProperty("seconds")?.toIntOrNull() ?: 8

        // Each screen's controller, to pause, stop, restart and close it as Android does.
        val controllers = HashMap<Activity, ActivityController<Activity>>()
        fun open(intent: Intent): Activity {
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
            return controller.get().also { controllers[it] = controller }
        }
        var activity = open(intent)
        // The screens under the front one, as Android's back stack keeps them.
        val below = ArrayList<Activity>()
        // The request code each followed screen was started with; 0 and over asked for a result.
        val requests = HashMap<Activity, Int>()
        val taps = (System.getProperty("tap") ?: "").split(',').filter { it.isNotBlank() }.toMutableList()
        val gps = shadowOf(app.getSystemService(Application.LOCATION_SERVICE) as LocationManager)
        // The last permission request the user answered.
        var answered: ShadowActivity.PermissionsRequest? = null
        // The wall clock's time when the app's clock read zero.
        val wallStart = System.currentTimeMillis() - SystemClock.uptimeMillis()
        repeat(seconds * 10) { tick ->
            Thread.sleep(100)
            // One fix a second, eastwards along Main Street at about 40 km/h.
            if (tick % 10 == 0) gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 47.0100; longitude = 8.3030 + tick / 10 * 0.00015
                bearing = 90f; speed = 11f; time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // The app's clock catches up with the wall clock, however long the tick took.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(0L, System.currentTimeMillis() - wallStart - SystemClock.uptimeMillis())))
            if (tick % 20 == 19 && taps.isNotEmpty()) tap(activity, taps.removeAt(0))
            // The user answers the system's permission dialog with Don't allow.
            val asked = shadowOf(activity).lastRequestedPermission
            if (deny && asked != null && asked !== answered) {
                answered = asked
                println("   (denied ${asked.requestedPermissions.joinToString()})")
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            }
            // A screen that closed uncovers the one below it.
            if (activity.isFinishing && below.isNotEmpty()) {
                val done = activity
                controllers.getValue(done).pause()
                activity = below.removeAt(below.size - 1)
                controllers.getValue(activity).restart()
                // Android hands the result code and data to the screen that asked for them.
                if ((requests[done] ?: -1) >= 0) {
                    shadowOf(activity).receiveResult(done.intent, shadowOf(done).resultCode, shadowOf(done).resultIntent)
                }
                controllers.getValue(activity).resume()
                controllers.remove(done)!!.stop().destroy()
            }
            // A screen that asked to be rebuilt is replaced by its new instance.
            if (Rebuilt.asked.remove(activity)) {
                val old = activity
                val controller = controllers.remove(old)!!
                // Its new window is laid out at once, as recreate() waits for that frame.
                ShadowChoreographer.setPaused(false)
                activity = controller.recreate().get()
                ShadowChoreographer.setPaused(true)
                controllers[activity] = controller
                requests.remove(old)?.let { requests[activity] = it }
            }
            // A screen the app opens by itself (a saved adapter, the gauges while alive) is
            // followed, as Android would bring it to the front.
            val started = shadowOf(activity).nextStartedActivityForResult
            val next = started?.intent
            if (next?.component != null) {
                println("-> ${next.component!!.shortClassName} ${next.extras?.keySet()?.joinToString { "$it=${next.extras!!.get(it)}" } ?: ""}")
                val covered = activity
                controllers.getValue(covered).pause()
                activity = open(next)
                requests[activity] = started!!.requestCode
                // A screen that closed as it opened the next one is gone; one that stays is stopped under it.
                if (covered.isFinishing) controllers.remove(covered)!!.stop().destroy()
                else below.add(covered).also { controllers.getValue(covered).stop() }
            }
        }
        show(activity)
        probeLogs.logs.forEach { println("== probe log received: ${it.optJSONArray("entries")?.length()} exchanges") }
        probeLogs.stop()
        tiles.stop()
    }

    // The app fetches speed limits and uploads probe logs only when it sees a network; the
    // stand-ins are on this machine.
    private fun goOnline(app: Application) {
        val cm = app.getSystemService(Application.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    /**
     * Taps what a user would: a view of the screen by id name or text, a row of a list, or an item
     * of a dialog's or an open drop-down's list. `long:NAME` long-presses the view; `NAME=TEXT`
     * types TEXT into the text field NAME, and `=TEXT` into the first text field of the dialog
     * showing, else of the screen; `@X:Y` touches the screen at that point.
     */
    private fun tap(activity: Activity, what: String) {
        println("tap $what")
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        // An open drop-down covers everything else; a tap beside its list closes it.
        val popup = ShadowListPopupWindow.getLatestListPopupWindow()?.takeIf { it.isShowing }
        for (list in listOfNotNull(popup?.listView, (dialog as? android.app.AlertDialog)?.listView)) {
            val pos = (0 until list.adapter.count).firstOrNull { list.adapter.getItem(it).toString() == what }
            if (pos != null) { list.performItemClick(list.getChildAt(pos - list.firstVisiblePosition), pos, list.adapter.getItemId(pos)); return }
        }
        popup?.dismiss()
        if (what.startsWith("@")) {
            val (x, y) = what.drop(1).split(':').map { it.toFloat() }
            touch(activity, x, y)
            return
        }
        val name = what.removePrefix("long:").substringBefore('=')
        // Resources read a name of digits as an id number, so a shown number is matched as text.
        val id = if (name.all { it.isDigit() }) 0 else activity.resources.getIdentifier(name, "id", activity.packageName)
        val roots = listOfNotNull(dialog?.window?.decorView, activity.window.decorView)
        val view = roots.firstNotNullOfOrNull { root ->
            when {
                '=' in what && name.isEmpty() -> find(root) { it is EditText }
                id != 0 -> root.findViewById<View>(id)
                else -> find(root) { it is TextView && it.text.toString().equals(name, ignoreCase = true) }
            }
        }
        when {
            view == null -> println("   (nothing to tap called $what)")
            // A user taps into the field, types, and moves on, so the field loses focus again.
            '=' in what -> (view as? EditText)?.run { requestFocus(); setText(what.substringAfter('=')); clearFocus() }
            what.startsWith("long:") -> view.performLongClick()
            else -> click(view)
        }
        ShadowListPopupWindow.getLatestListPopupWindow()?.takeIf { it.isShowing }?.listView?.adapter?.let { items ->
            println("   list: " + (0 until items.count).joinToString(" | ") { items.getItem(it).toString() })
        }
    }

    /**
     * Clicks what a finger on [view] reaches: the nearest view holding it that takes a click, else
     * the row of a list holding it, which the list hears as an item click.
     */
    private fun click(view: View) {
        var row = view
        while (!row.isClickable && row.parent is View && row.parent !is AbsListView) row = row.parent as View
        val list = row.parent as? AbsListView
        if (row.isClickable || list == null) { row.performClick(); return }
        val pos = list.getPositionForView(row)
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos))
    }

    /** A finger put down and lifted at ([x], [y]) of the front screen, in screen.png's pixels. */
    private fun touch(activity: Activity, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(t, t, action, x, y, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN }
            activity.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    /** The first view under [v], depth first, that [match] accepts. */
    private fun find(v: View, match: (View) -> Boolean): View? {
        if (match(v)) return v
        if (v !is ViewGroup) return null
        return (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), match) }
    }

    private fun grantPermissions(app: Application) {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
        )
    }

    private fun extras(): android.os.Bundle {
        val b = android.os.Bundle()
        for (pair in (System.getProperty("extras") ?: "").split(',').filter { '=' in it }) {
            val (k, v) = pair.split('=', limit = 2)
            when {
                v == "true" || v == "false" -> b.putBoolean(k, v.toBoolean())
                v.toIntOrNull() != null -> b.putInt(k, v.toInt())
                else -> b.putString(k, v)
            }
        }
        return b
    }

    private fun show(activity: Activity) {
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}")
        texts(root).forEach { println(it) }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
            println("== dialog")
            texts(d).forEach { println(it) }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("== toast: $it") }

        val w = 1024
        val h = 600
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, w, h)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screen.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== saved ${out.absolutePath}")
    }

    private fun texts(v: View): List<String> {
        if (v.visibility != View.VISIBLE) return emptyList()
        val own = if (v is TextView && v.text.isNotBlank()) listOf(v.text.toString()) else emptyList()
        if (v !is ViewGroup) return own
        return own + (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    }
}
