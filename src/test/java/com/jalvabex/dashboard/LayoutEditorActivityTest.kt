/*
 * Drives LayoutEditorActivity through its buttons and gauge dialogs, and finds preview cells by
 * each child's CellGridView.Params row and column. NATIVE graphics mode makes views draw real
 * pixels, so the preview check can count the colours each gauge paints. Every click is followed by
 * idling the main looper, so the dialog or the refreshed preview exists before the next lookup. A
 * single test takes one layout from starter to empty, then through growing, filling with every
 * widget kind, a refused resize, saving, reopening by index, a discard prompt and deletion.
 */
package com.jalvabex.dashboard

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.jalvabex.dashboard.ui.CellGridView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LayoutEditorActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The preview is the first child of previewFrame and is looked up again on each call instead
     * of being kept.
     */
    private fun grid(a: LayoutEditorActivity) = a.findViewById<FrameLayout>(R.id.previewFrame).getChildAt(0) as CellGridView
    private fun cellView(a: LayoutEditorActivity, row: Int, col: Int): View {
        val g = grid(a)
        // first() throws if no child sits at that row and column, which fails the test.
        return (0 until g.childCount).map { g.getChildAt(it) }
            .first { (it.layoutParams as CellGridView.Params).let { p -> p.row == row && p.col == col } }
    }
    private fun click(a: LayoutEditorActivity, id: Int) { a.findViewById<View>(id).performClick(); idle() }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps a cell and returns the gauge dialog's spinners: kind, reading, skin, width, height. */
    private fun tap(a: LayoutEditorActivity, row: Int, col: Int): List<Spinner> {
        cellView(a, row, col).performClick(); idle()
        // The dialog's content is a ScrollView around one LinearLayout. Only its Spinner children
        // are kept, so their order follows the layout.
        val column = (shadowOf(dialog()).view as ScrollView).getChildAt(0) as LinearLayout
        return (0 until column.childCount).map { column.getChildAt(it) }.filterIsInstance<Spinner>()
    }

    private fun press(button: Int) { dialog().getButton(button).performClick(); idle() }

    @Test
    fun editorBuildsSavesReopensAndDeletesALayout() {
        var a = Robolectric.buildActivity(LayoutEditorActivity::class.java).setup().get()
        // The starter layout: four gauges filling 3×2, no delete for a layout not yet saved.
        assertEquals(4, a.layout.cells.size)
        assertEquals(View.GONE, a.findViewById<View>(R.id.deleteButton).visibility)
        // The neutral button on each of the four starter cells leaves the layout with no gauges,
        // so saving is refused and the editor stays open.
        for ((r, c) in listOf(0 to 0, 0 to 1, 1 to 1, 0 to 2)) { tap(a, r, c); press(AlertDialog.BUTTON_NEUTRAL) }
        click(a, R.id.saveButton)
        assertEquals("Add at least one gauge first", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)

        // Two presses take the columns from 3 to 5. The later press finds them at the limit of 5
        // and changes nothing.
        repeat(2) { click(a, R.id.colsPlus) }
        click(a, R.id.rowsPlus)
        click(a, R.id.colsPlus)   // at the limit already
        assertEquals("5", a.findViewById<TextView>(R.id.colsValue).text)
        assertEquals("3", a.findViewById<TextView>(R.id.rowsValue).text)

        // One gauge of each kind, each on another reading and skin, through the "+" cells.
        val spots = listOf(0 to 0, 0 to 1, 0 to 2, 0 to 3, 0 to 4, 1 to 1, 1 to 2)
        // Gauge i gets kind i, reading i + 1 and skin 1 + i % 5. For i = 6 that means kind 6,
        // reading 7 and skin 2.
        WidgetKind.entries.forEachIndexed { i, kind ->
            val (r, c) = spots[i]
            val s = tap(a, r, c)
            s[0].setSelection(i); s[1].setSelection(i + 1); s[2].setSelection(1 + i % 5)
            press(AlertDialog.BUTTON_POSITIVE)
            assertEquals(kind, a.layout.cellAt(r, c)!!.widget)
        }
        // Two columns wide from (1,0) would run over the gauge at (1,1): refused, dialog stays.
        tap(a, 1, 0)[3].setSelection(1)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("That size would run over another gauge", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog().isShowing)
        press(AlertDialog.BUTTON_NEGATIVE)

        // Every kind draws something in the preview.
        a.window.decorView.apply { measure(800, 480); layout(0, 0, 800, 480) }
        for ((r, c) in spots) {
            val v = cellView(a, r, c)
            assertTrue(v.width > 0)
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
            // More than two distinct colours means the gauge drew more than a plain background.
            assertTrue("kind at $r,$c drew nothing", px.toSet().size > 2)
        }

        a.findViewById<EditText>(R.id.layoutName).setText("Track")
        click(a, R.id.saveButton)
        assertTrue(a.isFinishing)
        // As the first saved layout, it is reported back at index 0.
        assertEquals(0, shadowOf(a).resultIntent.getIntExtra("index", -1))
        val saved = CustomLayouts.load(prefs).single()
        assertEquals("Track", saved.name)
        assertEquals(WidgetKind.entries, spots.map { (r, c) -> saved.cellAt(r, c)!!.widget })
        assertEquals("rpm", saved.cellAt(0, 0)!!.channelId)

        // Reopened by index: a change asks before leaving, then the layout is deleted.
        a = Robolectric.buildActivity(LayoutEditorActivity::class.java,
            Intent(app, LayoutEditorActivity::class.java).putExtra("index", 0)).setup().get()
        assertEquals("Track", a.findViewById<EditText>(R.id.layoutName).text.toString())
        // Removing a column marks the layout as changed, so Back asks first. The negative answer
        // keeps the editor open.
        click(a, R.id.colsMinus)
        click(a, R.id.backButton)
        assertEquals("Discard changes?", shadowOf(dialog()).title)
        press(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(a.isFinishing)
        click(a, R.id.deleteButton)
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(a.isFinishing)
        // The result carries deleted=true, and the stored list is empty again.
        assertTrue(shadowOf(a).resultIntent.getBooleanExtra("deleted", false))
        assertTrue(CustomLayouts.load(prefs).isEmpty())
    }
}
