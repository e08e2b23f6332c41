/*
 * Lets the user edit one custom dashboard layout, seeded from the list that CustomLayouts keeps in
 * the "settings" preferences, and shows a live preview of it. onCreate picks the stored entry
 * named by EXTRA_INDEX, or a fresh starter, and works on that single layout object. Every edit
 * from the skin spinner, the size steppers or the cell dialog goes through changed(), which sets
 * dirty and rebuilds the whole preview. The edited layout is written back into the list and stored
 * only by save; confirmDelete stores the list without it. Both return RESULT_OK with an extra that
 * tells the caller what happened.
 */
package com.jalvabex.dashboard

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.jalvabex.Channel
import com.jalvabex.dashboard.ui.CellGridView
import com.jalvabex.dashboard.ui.DashTheme
import com.jalvabex.dashboard.ui.MakeMark
import com.jalvabex.dashboard.ui.TextScale
import com.jalvabex.dashboard.ui.UiScale

/**
 * Build or edit a layout by hand: pick how big the dashboard is (1–5 columns by 1–3 rows)
 * and drop a gauge into every cell, each with its own skin and its own reading.
 *
 * This is only the *editor*. Saved layouts join the ◀ ▶ rotation;
 * leaving this screen without saving keeps nothing.
 */
class LayoutEditorActivity : Activity() {

    /**
     * Saved layouts and gauge ranges are both read from these preferences, and CustomLayouts.save
     * writes the updated list back to them.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var ranges: GaugeRanges
    /**
     * The full saved list, loaded once in onCreate and changed only by save and confirmDelete just
     * before they store it.
     */
    private var layouts: MutableList<CustomLayout> = mutableListOf()

    /** -1 while building a new layout, otherwise the position in [layouts]. */
    private var index: Int = -1
    /**
     * The layout being edited. For an existing entry it comes from copy(), and only save puts it
     * back into layouts.
     */
    lateinit var layout: CustomLayout
    /**
     * Set by changed(). Typing in the name field does not set it, so leave() compares the name
     * text on its own.
     */
    private var dirty = false

    private lateinit var nameField: EditText
    private lateinit var skinSpinner: Spinner
    private lateinit var colsValue: TextView
    private lateinit var rowsValue: TextView
    private lateinit var previewFrame: FrameLayout

    override fun attachBaseContext(newBase: Context) {
        // The wrapped context is in place before setContentView inflates any views.
        super.attachBaseContext(TextScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_layout_editor)
        MakeMark.applyTo(this)

        prefs = getSharedPreferences("settings", MODE_PRIVATE)
        ranges = GaugeRanges.from(prefs)
        layouts = CustomLayouts.load(prefs).toMutableList()

        index = intent.getIntExtra(EXTRA_INDEX, -1)
        // getOrNull returns null for -1 or any index outside the list, for example 5 when three
        // layouts are saved. The layout is then treated as new: index becomes -1 and a starter is
        // built from the current count.
        layout = layouts.getOrNull(index)?.copy() ?: run {
            index = -1
            CustomLayouts.starter(layouts.size)
        }

        nameField = findViewById(R.id.layoutName)
        skinSpinner = findViewById(R.id.skinSpinner)
        colsValue = findViewById(R.id.colsValue)
        rowsValue = findViewById(R.id.rowsValue)
        previewFrame = findViewById(R.id.previewFrame)

        nameField.setText(layout.name)

        val skinNames = DashTheme.ALL.map { it.name }
        skinSpinner.adapter = dropdownAdapter(this, skinNames)
        // A skin name not found in DashTheme.ALL gives indexOf -1, which is coerced to 0 so the
        // first theme is shown.
        skinSpinner.setSelection(skinNames.indexOf(layout.skin).coerceAtLeast(0))
        skinSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Selecting the skin the layout already has does nothing, so the spinner's report
                // of its initial selection is not counted as an edit.
                if (skinNames[position] == layout.skin) return
                layout.skin = skinNames[position]
                changed()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Columns step between 1 and MAX_COLS. resize keeps the current row count, and the rows
        // stepper below does the same for columns.
        stepper(R.id.colsMinus, R.id.colsPlus, max = CustomLayouts.MAX_COLS,
            get = { layout.cols }, set = { layout.resize(it, layout.rows) })
        stepper(R.id.rowsMinus, R.id.rowsPlus, max = CustomLayouts.MAX_ROWS,
            get = { layout.rows }, set = { layout.resize(layout.cols, it) })

        findViewById<TextView>(R.id.backButton).setOnClickListener { leave() }
        findViewById<TextView>(R.id.saveButton).setOnClickListener { save() }
        findViewById<TextView>(R.id.deleteButton).apply {
            // Delete is hidden for a new layout because confirmDelete removes the entry at index,
            // and a new layout has index -1.
            visibility = if (index < 0) View.GONE else View.VISIBLE
            setOnClickListener { confirmDelete() }
        }

        // fitPreview runs again only when the frame's size has changed. Layout passes that keep
        // the same size, including those caused by fitPreview setting the grid's params, are
        // ignored.
        previewFrame.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if (r - l != or - ol || b - t != ob - ot) fitPreview()
        }

        rebuildPreview()
    }

    /**
     * Binds a pair of -/+ buttons to a value kept between 1 and max. A press at either limit does
     * nothing and does not mark the layout dirty.
     */
    private fun stepper(minusId: Int, plusId: Int, max: Int, get: () -> Int, set: (Int) -> Unit) {
        findViewById<TextView>(minusId).setOnClickListener {
            if (get() > 1) { set(get() - 1); changed() }
        }
        findViewById<TextView>(plusId).setOnClickListener {
            if (get() < max) { set(get() + 1); changed() }
        }
    }

    /**
     * Each edit path ends here, so the preview always matches the layout object.
     */
    fun changed() {
        dirty = true
        rebuildPreview()
    }

    /** Redraws the size labels and the preview grid. */
    private fun rebuildPreview() {
        colsValue.text = layout.cols.toString()
        rowsValue.text = layout.rows.toString()

        // The old grid is dropped first, because fitPreview treats child 0 as the current grid.
        previewFrame.removeAllViews()
        val built = CustomLayoutBuilder.build(this, layout, DashTheme.byName(layout.skin),
            ranges, UiScale.resolve(resources, prefs))
        // Give every gauge a sample value so the preview looks alive.
        built.widgets.forEach { cell ->
            cell.show(sample(cell.channel))
            // Tap an existing gauge to change what it does or which reading it watches.
            cell.view.setOnClickListener { editCell(cell.cell, isNew = false) }
        }

        // Mark the cells nothing claimed. Tapping one is how you put a gauge *back* after removing it.
        for (row in 0 until layout.rows) for (col in 0 until layout.cols) {
            // Any position for which cellAt returns a cell is left alone. Every other position
            // gets a "+" tile that opens the add dialog.
            if (layout.cellAt(row, col) != null) continue
            val gap = TextView(this).apply {
                text = "+"
                gravity = android.view.Gravity.CENTER
                setTextColor(0x66FFFFFF.toInt())
                textSize = 28f
                setBackgroundResource(R.drawable.slot_empty_bg)
                // The new cell gets this row and column, and every other property uses the
                // CustomCell defaults.
                setOnClickListener { editCell(CustomCell(row, col), isNew = true) }
            }
            built.grid.addView(gap, CellGridView.Params(row, col))
        }

        // The logo wash sits on the grid's own background.
        built.grid.background = MakeMark(this,
            prefs.getString("car_make", "") ?: "",
            DashTheme.byName(layout.skin).background, prefs.getInt("logo_alpha", MakeMark.DEFAULT_PERCENT))
        previewFrame.addView(built.grid)
        // Runs now in case the frame already has a size. If it has none yet, the layout-change
        // listener sizes the grid later.
        fitPreview()
    }

    /**
     * Fits the grid into the preview frame at the screen's own aspect ratio, centred.
     */
    private fun fitPreview() {
        // Returns early if nothing has been built yet.
        val grid = previewFrame.getChildAt(0) ?: return
        var w = previewFrame.width
        var h = previewFrame.height
        // Width and height are 0 before the frame's first layout, so there is nothing to fit.
        if (w <= 0 || h <= 0) return

        val scr = resources.displayMetrics
        // Preserve the dashboard's own shape (landscape on a phone).
        val phoneRatio = maxOf(scr.widthPixels, scr.heightPixels).toFloat() /
                minOf(scr.widthPixels, scr.heightPixels).toFloat()
        val ideal = (w / phoneRatio).toInt()
        // Example: on a 2400×1080 screen the ratio is about 2.22. A 1000×600 frame gives ideal
        // 450, which fits, so the grid is 1000×450. A 1000×400 frame gives ideal 450 > 400, so the
        // grid becomes 888×400.
        if (ideal > h) w = (h * phoneRatio).toInt() else h = ideal

        grid.layoutParams = FrameLayout.LayoutParams(w, h, android.view.Gravity.CENTER)
    }

    /**
     * Places the sample at 55% of the channel's range; for example, min 0 and max 8000 give 4400.
     */
    private fun sample(ch: Channel): Double = ch.min + (ch.max - ch.min) * 0.55

    private fun editCell(cell: CustomCell, isNew: Boolean) {
        val kinds = WidgetKind.entries
        val channels = CustomLayouts.channels(ranges)

        val dialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(if (isNew) "Add a gauge" else "Edit gauge")
            .setPositiveButton("OK", null)   // overridden below so the dialog can stay open
            .setNegativeButton("Cancel", null)
            .apply { if (!isNew) setNeutralButton("Remove") { _, _ -> layout.cells.remove(cell); changed() } }
            .create()
        // The fields are built with the dialog's context so they pick up the dialog theme, not the
        // activity's.
        val dialogCtx = dialog.context

        // 16 dp converted to pixels for this screen's density.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val column = LinearLayout(dialogCtx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }

        fun field(label: String, options: List<String>, selected: Int): Spinner {
            column.addView(TextView(dialogCtx).apply { text = label; setPadding(0, pad / 2, 0, 0) })
            val spinner = Spinner(dialogCtx).apply {
                adapter = dropdownAdapter(dialogCtx, options)
                // A -1 from a failed lookup lands on the first option.
                setSelection(selected.coerceIn(0, options.size - 1))
            }
            column.addView(spinner)
            return spinner
        }

        val widgetSpin = field("Gauge", kinds.map { it.label }, kinds.indexOf(cell.widget))
        val channelSpin = field("Reading", channels.map { channelName(it) },
            channels.indexOfFirst { it.id == cell.channelId })
        // "Same as layout" is first so an untouched cell keeps following layout skin changes.
        val skinNames = DashTheme.ALL.map { it.name }
        // A null skin selects entry 0. A named skin selects its position plus one, to skip the
        // extra entry. A name no longer in the list gives -1 + 1 = 0, so it shows as "Same as
        // layout".
        val skinSpin = field("Skin", listOf(SAME_AS_LAYOUT) + skinNames,
            cell.skin?.let { skinNames.indexOf(it) + 1 } ?: 0)

        // Sizes are offered as counts, up to the edge of the grid.
        val colSpin = field("Width (columns)", (1..layout.cols - cell.col).map { it.toString() }, cell.colSpan - 1)
        val rowSpin = field("Height (rows)", (1..layout.rows - cell.row).map { it.toString() }, cell.rowSpan - 1)

        // Scrollable so "Cancel" and "OK" stay reachable when the fields are taller than the screen.
        dialog.setView(ScrollView(dialogCtx).apply { addView(column) })

        // The buttons exist only once the dialog is shown. Replacing the OK click here means an
        // overlap can be reported while the dialog stays open.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val pickedSkin = skinSpin.selectedItemPosition
                // Spinner positions map back to values: span = position + 1, and skin position 0
                // means null ("Same as layout").
                val candidate = CustomCell(
                    cell.row, cell.col,
                    rowSpan = rowSpin.selectedItemPosition + 1,
                    colSpan = colSpin.selectedItemPosition + 1,
                    widget = kinds[widgetSpin.selectedItemPosition],
                    channelId = channels[channelSpin.selectedItemPosition].id,
                    skin = if (pickedSkin == 0) null else skinNames[pickedSkin - 1],
                )
                // Passing the edited cell as ignoring keeps it from colliding with its own old
                // footprint.
                if (!layout.fits(candidate, ignoring = cell)) {
                    Toast.makeText(this, "That size would run over another gauge", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // A new cell is appended. An existing cell is updated field by field, so the same
                // object stays in layout.cells.
                if (isNew) layout.cells.add(candidate)
                else { cell.rowSpan = candidate.rowSpan; cell.colSpan = candidate.colSpan
                       cell.widget = candidate.widget; cell.channelId = candidate.channelId
                       cell.skin = candidate.skin }
                changed()
                // Dismissing is left to this handler because the replaced listener no longer
                // closes the dialog.
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * The unit is shown in brackets only when the channel has one.
     */
    private fun channelName(ch: Channel): String =
        if (ch.unit.isEmpty()) ch.label else "${ch.label}  (${ch.unit})"

    private fun save() {
        // The cleaned name is stored before the gauge check, so a save that is then refused still
        // leaves it on the layout.
        layout.name = nameField.text.toString().trim().ifEmpty { "My layout" }
        if (layout.cells.isEmpty()) {
            Toast.makeText(this, "Add at least one gauge first", Toast.LENGTH_SHORT).show()
            return
        }
        // A new layout is appended, and index becomes its position so it can be returned to the
        // caller.
        if (index < 0) {
            if (layouts.size >= CustomLayouts.MAX_LAYOUTS) {
                Toast.makeText(this, "That's 8 layouts already — delete one first",
                    Toast.LENGTH_LONG).show()
                return
            }
            layouts += layout
            index = layouts.size - 1
        } else {
            layouts[index] = layout
        }
        CustomLayouts.save(prefs, layouts)
        // Returns the saved position so the caller can find this layout.
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_INDEX, index))
        finish()
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Delete this layout?")
            .setMessage("\"${layout.name}\" leaves the ◀ ▶ rotation. The built-in designs are not affected.")
            .setPositiveButton("Delete") { _, _ ->
                layouts.removeAt(index)
                CustomLayouts.save(prefs, layouts)
                // Returns EXTRA_DELETED rather than an index, because the positions after the
                // removed entry have moved down by one.
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_DELETED, true))
                finish()
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun leave() {
        // Only ask when there is something to lose.
        val nameTyped = nameField.text.toString().trim() != layout.name
        if (!dirty && !nameTyped) { finish(); return }
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Discard changes?")
            .setMessage(if (index < 0) "This new layout will not be kept." else "The layout stays as it was last saved.")
            .setPositiveButton("Discard") { _, _ -> finish() }
            .setNegativeButton("Keep editing", null).show()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = leave()

    /**
     * Builds a spinner adapter with separate views for the closed spinner and its dropdown list.
     */
    private fun dropdownAdapter(ctx: Context, items: List<String>): ArrayAdapter<String> =
        ArrayAdapter(ctx, android.R.layout.simple_spinner_item, items).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

    companion object {
        /** Position of the layout being edited; also returned after a save. */
        const val EXTRA_INDEX = "index"

        /** Returned when the user deletes the layout. */
        const val EXTRA_DELETED = "deleted"

        /**
         * The first option in the cell dialog's skin list; choosing it stores null, so the cell
         * follows the layout's skin.
         */
        const val SAME_AS_LAYOUT = "Same as layout"
    }
}
