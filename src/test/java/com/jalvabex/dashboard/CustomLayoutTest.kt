/*
 * Checks the custom gauge grid model: where fits() allows a cell, how resize() clamps the grid and
 * cuts cells down, how toJson and fromJson round-trip, and how CustomLayouts.load copes with
 * corrupt stored data. Most cases start from CustomLayouts.starter, which fills a 3×2 grid with
 * four gauges at (0,0), (0,1), (1,1) and (0,2).
 */
package com.jalvabex.dashboard

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CustomLayoutTest {

    @Test
    fun fitsRefusesOverlapAndEdgesButNotTouchingOrItself() {
        // Every spot of the starter is taken, so a new one-cell gauge at (1,0) collides with the
        // dial that covers that spot.
        val layout = CustomLayouts.starter(0)   // 3×2, full
        val dial = layout.cellAt(0, 0)!!
        assertFalse(layout.fits(CustomCell(1, 0)))
        // Passing the dial as ignoring lets a cell the size of the dial's own footprint fit.
        // Growing it to two columns reaches the cell at (0,1), which is not ignored.
        assertTrue(layout.fits(CustomCell(0, 0, 2), ignoring = dial))
        assertFalse(layout.fits(CustomCell(0, 0, 2, 2), ignoring = dial))
        // Two columns from column 2 would need column 3, one past the 3-column edge, even with the
        // cell there ignored.
        assertFalse(layout.fits(CustomCell(0, 2, colSpan = 2), ignoring = layout.cellAt(0, 2)))
        layout.cells.clear()
        layout.cells += CustomCell(0, 0)
        // A 2×2 block at (0,1) only touches the single cell at (0,0), so sharing an edge is
        // allowed.
        assertTrue(layout.fits(CustomCell(0, 1, 2, 2)))
    }

    @Test
    fun resizeClampsDropsOffGridCellsAndTrimsSpans() {
        val layout = CustomLayouts.starter(0)
        // Nine columns clamp down to five and zero rows clamp up to one. The cell at (1,1) falls
        // off the grid and the taller cells lose their second row.
        layout.resize(9, 0)
        assertEquals(5, layout.cols); assertEquals(1, layout.rows)
        assertEquals(listOf(0 to 0, 0 to 1, 0 to 2), layout.cells.map { it.row to it.col })
        assertTrue(layout.cells.all { it.rowSpan == 1 })
        layout.cells[2].colSpan = 3
        // Column 2 plus a span of 3 reaches column 4. On a 4-column grid the span is trimmed to 4
        // − 2 = 2.
        layout.resize(4, 1)
        assertEquals(2, layout.cells[2].colSpan)
    }

    @Test
    fun jsonRoundTripsAndLoadDropsBadCells() {
        val layout = CustomLayouts.starter(1)
        layout.cells[1].skin = "Tron"
        // The JSON is sent through a string and parsed again, so the test checks what a saved copy
        // loads as, not the live object.
        val back = CustomLayout.fromJson(JSONObject(layout.toJson().toString()))
        assertEquals("My layout 2", back.name)
        assertEquals(layout.toJson().toString(), back.toJson().toString())
        // A null skin stays null after the round trip.
        assertNull(back.cells[0].skin)

        // Oversized grid clamped; an overlapping, an off-grid and a non-object entry dropped;
        // an unknown widget reads as a number.
        val raw = JSONObject("""{"name":" ","cols":9,"rows":7,"cells":[
            {"row":0,"col":0,"rows":2,"widget":"dial"},{"row":1,"col":0},{"row":0,"col":5},7,
            {"row":-3,"col":1,"widget":"nope","skin":""}]}""")
        // The (1,0) cell overlaps the two-row dial and is dropped. Column 5 is off a 5-column
        // grid. The bare 7 is not an object. The row of −3 loads as row 0, which yields the kept
        // (0,1).
        val loaded = CustomLayout.fromJson(raw)
        assertEquals(CustomLayout.DEFAULT_NAME, loaded.name)
        assertEquals(5 to 3, loaded.cols to loaded.rows)
        assertEquals(listOf(0 to 0, 0 to 1), loaded.cells.map { it.row to it.col })
        assertEquals(WidgetKind.NUMBER, loaded.cells[1].widget)
    }

    @Test
    fun loadSurvivesBadStoredData() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
        // An empty string, text that is not JSON, and a JSON object where a list is expected all
        // load as no layouts.
        for (bad in listOf("", "not json", "{\"a\":1}")) {
            prefs.edit().putString(CustomLayouts.PREF_KEY, bad).commit()
            assertTrue(CustomLayouts.load(prefs).isEmpty())
        }
        // Inside a valid array, only the object entry becomes a layout. The number, the string and
        // the null are skipped.
        prefs.edit().putString(CustomLayouts.PREF_KEY, "[1, \"x\", {\"name\":\"Kept\"}, null]").commit()
        assertEquals(listOf("Kept"), CustomLayouts.load(prefs).map { it.name })
    }
}
