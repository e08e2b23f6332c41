package com.jalvabex.dashboard.ui

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import com.jalvabex.dashboard.R
import java.util.Locale
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * [Drawable] that draws a faint manufacturer mark over a solid background. Attached via
 * [applyTo], which reads the make and strength from the `settings` preferences.
 *
 * A logo drawable supplied for the make is used when present; otherwise the mark is drawn as
 * vector geometry and text. [percent] is clamped to 0..100 and becomes the paint alpha.
 */
class MakeMark(
    context: Context,
    make: String,
    private val background: Int,
    percent: Int,
) : Drawable() {

    /**
     * Exact, case-sensitive lookup. An unknown make gives null, leaving only the background unless
     * a logo is found.
     */
    private val mark = MARKS[make]
    private val supplied = suppliedLogo(context, make)
    /**
     * Clamped percent scaled to a 0..255 alpha and truncated: the default 5 gives 12, 100 gives
     * 255 and 0 gives 0.
     */
    private val strength = (percent.coerceIn(0, 100) / 100f * 255).toInt()

    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = Color.WHITE
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
    }

    override fun draw(canvas: Canvas) {
        // The background is painted even when the mark itself is switched off.
        canvas.drawColor(background)
        // Alpha 0 would draw nothing visible, so drawing stops after the background.
        if (strength <= 0) return

        supplied?.let { logo ->
            val w = logo.intrinsicWidth.toFloat()
            val h = logo.intrinsicHeight.toFloat()
            // Drawables without an intrinsic size report -1, and then the drawn mark is used
            // instead.
            if (w > 0 && h > 0) {
                // Aspect-preserving fit into 98% of the bounds. For example, a 200x100 logo in
                // 1000x500 bounds gives min(4.9, 4.9) = 4.9, drawn at 980x490.
                val fit = min(FILL * bounds.width() / w, FILL * bounds.height() / h)
                val dw = (w * fit).toInt()
                val dh = (h * fit).toInt()
                // Integer halving can leave the logo up to one pixel off true centre.
                val left = bounds.centerX() - dw / 2
                val top = bounds.centerY() - dh / 2
                logo.setBounds(left, top, left + dw, top + dh)
                logo.alpha = strength
                logo.draw(canvas)
                return
            }
        }

        val mark = mark ?: return
        // Scale s is the smaller fit, so the mark keeps its proportions. For example, 1080x1920
        // bounds with Audi (0.78 x 0.26) give min(1356.9, 7236.9), so s is about 1357 and the mark
        // is width-limited.
        val unit = min(FILL * bounds.width() / mark.width, FILL * bounds.height() / mark.height)
        // Zero-sized bounds give a zero scale, so only the background shows.
        if (unit <= 0f) return

        // The three paints are shared by every mark, so alpha is reapplied on each draw. Each mark
        // sets its own stroke width, typeface and text size before use.
        stroke.alpha = strength
        fill.alpha = strength
        text.alpha = strength
        // Resets the spacing the wordmarks set, so a plain text mark never inherits it.
        text.letterSpacing = 0f
        mark.draw(this, canvas, bounds.exactCenterX(), bounds.exactCenterY(), unit)
    }

    // --- marks ------------------------------------------------------------------------------

    private class Badge(val width: Float, val height: Float, val draw: MakeMark.(Canvas, Float, Float, Float) -> Unit)

    // four rings in a row
    private fun audi(c: Canvas, cx: Float, cy: Float, s: Float) {
        val r = 0.115f * s
        val gap = r * 1.5f
        stroke.strokeWidth = 0.026f * s
        /**
         * Offsets of -1.5..1.5 gaps centre the row. The gap is 1.5 r, less than the 2 r diameter,
         * so neighbouring rings overlap.
         */
        for (i in 0 until 4) c.drawCircle(cx + (i - 1.5f) * gap, cy, r, stroke)
    }

    // roundel with two filled quarters
    private fun bmw(c: Canvas, cx: Float, cy: Float, s: Float) {
        val r = 0.255f * s
        stroke.strokeWidth = 0.03f * s
        c.drawCircle(cx, cy, 0.34f * s, stroke)
        c.drawCircle(cx, cy, r, stroke)
        val box = RectF(cx - r, cy - r, cx + r, cy + r)
        val path = Path()
        for (start in intArrayOf(180, 0)) {
            path.reset()
            path.moveTo(cx, cy)
            // Canvas angles run clockwise with y pointing down, so 180..270 is the top-left
            // quarter and 0..90 the bottom-right. arcTo also joins the centre to the arc start,
            // which closes each wedge.
            path.arcTo(box, start.toFloat(), 90f)
            path.close()
            c.drawPath(path, fill)
        }
    }

    // "Ford" in the script face inside an oval
    private fun ford(c: Canvas, cx: Float, cy: Float, s: Float) {
        stroke.strokeWidth = 0.026f * s
        val rx = 0.42f * s
        val ry = 0.25f * s
        c.drawOval(RectF(cx - rx, cy - ry, cx + rx, cy + ry), stroke)
        text.typeface = SCRIPT
        text.textSize = 0.30f * s
        // drawText places the baseline at y, so the text is dropped below cy to look vertically
        // centred.
        c.drawText("Ford", cx, cy + 0.11f * s, text)
    }

    // wordmark over a rule
    private fun holden(c: Canvas, cx: Float, cy: Float, s: Float) {
        text.typeface = WORDMARK
        text.textSize = 0.21f * s
        // letterSpacing is in ems. It is reset afterwards so later text is not spaced.
        text.letterSpacing = 0.16f
        c.drawText("HOLDEN", cx, cy + 0.07f * s, text)
        text.letterSpacing = 0f
        stroke.strokeWidth = 0.024f * s
        val rule = 0.36f * s
        val ruleY = cy + 0.19f * s
        c.drawLine(cx - rule, ruleY, cx + rule, ruleY, stroke)
    }

    // rounded outer square around an H made of two flared legs and a bar
    private fun honda(c: Canvas, cx: Float, cy: Float, s: Float) {
        stroke.strokeWidth = 0.03f * s
        val box = 0.3f * s
        c.drawRoundRect(
            RectF(cx - box, cy - 0.34f * s, cx + box, cy + 0.34f * s),
            0.09f * s, 0.09f * s, stroke,
        )
        // Each leg is a filled polygon that widens towards its top and bottom.
        val arch = 0.055f * s
        val leg = 0.145f * s
        val cut = 0.03f * s
        val top = cy - 0.21f * s
        val bottom = cy + 0.21f * s
        val path = Path()
        for (side in intArrayOf(-1, 1)) {
            val x = cx + side * leg
            path.reset()
            // Top and bottom edges are 2*(arch + cut) wide, narrowing to 2*arch between cy - arch
            // and cy + arch.
            path.moveTo(x - arch - cut, top)
            path.lineTo(x + arch + cut, top)
            path.lineTo(x + arch, cy - arch)
            path.lineTo(x + arch, cy + arch)
            path.lineTo(x + arch + cut, bottom)
            path.lineTo(x - arch - cut, bottom)
            path.lineTo(x - arch, cy + arch)
            path.lineTo(x - arch, cy - arch)
            path.close()
            c.drawPath(path, fill)
        }
        // the bar that joins them across the middle
        c.drawRect(cx - leg - arch, cy - arch, cx + leg + arch, cy + arch, fill)
    }

    // slanted H in an oval
    private fun hyundai(c: Canvas, cx: Float, cy: Float, s: Float) {
        stroke.strokeWidth = 0.028f * s
        val rx = 0.42f * s
        val ry = 0.26f * s
        c.drawOval(RectF(cx - rx, cy - ry, cx + rx, cy + ry), stroke)
        // the two legs are parallelograms leaning the same way
        val w = 0.055f * s
        val shear = 0.05f * s
        val h = 0.16f * s
        val path = Path()
        for (side in intArrayOf(-1, 1)) {
            val x = cx + side * 0.13f * s
            path.reset()
            // Each horizontal edge is 2*shear wide. The top edge is centred at x + w and the
            // bottom at x - w, so both legs lean right going up.
            path.moveTo(x - shear + w, cy - h)
            path.lineTo(x + shear + w, cy - h)
            path.lineTo(x + shear - w, cy + h)
            path.lineTo(x - shear - w, cy + h)
            path.close()
            c.drawPath(path, fill)
        }
        c.drawRect(cx - 0.15f * s, cy - 0.032f * s, cx + 0.15f * s, cy + 0.032f * s, fill)
    }

    // seven slots and two round lamps
    private fun jeep(c: Canvas, cx: Float, cy: Float, s: Float) {
        val slot = 0.042f * s
        val gap = 0.03f * s
        val half = 0.16f * s
        val total = 7 * slot + 6 * gap
        var x = cx - total / 2f
        for (i in 0 until 7) {
            c.drawRoundRect(RectF(x, cy - half, x + slot, cy + half), slot / 2f, slot / 2f, fill)
            x += slot + gap
        }
        stroke.strokeWidth = 0.026f * s
        val lamp = 0.085f * s
        // Slot row is 0.474 s wide. The lamp centre sits 2.4 gaps plus one radius past its end,
        // 0.394 s from the centre.
        val lampX = total / 2f + gap * 2.4f + lamp
        c.drawCircle(cx - lampX, cy, lamp, stroke)
        c.drawCircle(cx + lampX, cy, lamp, stroke)
    }

    // two-line wordmark in an oval
    private fun landRover(c: Canvas, cx: Float, cy: Float, s: Float) {
        stroke.strokeWidth = 0.026f * s
        val rx = 0.48f * s
        val ry = 0.26f * s
        c.drawOval(RectF(cx - rx, cy - ry, cx + rx, cy + ry), stroke)
        text.typeface = WORDMARK
        text.textSize = 0.135f * s
        text.letterSpacing = 0.30f
        c.drawText("LAND", cx, cy - 0.03f * s, text)
        c.drawText("ROVER", cx, cy + 0.15f * s, text)
        text.letterSpacing = 0f
    }

    private fun kia(c: Canvas, cx: Float, cy: Float, s: Float) {
        text.typeface = WORDMARK
        text.textSize = 0.42f * s
        c.drawText("KIA", cx, cy + 0.15f * s, text)
    }

    // an oval with a stylised L inside
    private fun lexus(c: Canvas, cx: Float, cy: Float, s: Float) {
        stroke.strokeWidth = 0.028f * s
        val rx = 0.30f * s
        val ry = 0.36f * s
        c.drawOval(RectF(cx - rx, cy - ry, cx + rx, cy + ry), stroke)
        val path = Path()
        path.moveTo(cx - 0.18f * s, cy - 0.25f * s)
        path.lineTo(cx - 0.04f * s, cy - 0.25f * s)
        path.lineTo(cx - 0.04f * s, cy + 0.01f * s)
        path.lineTo(cx + 0.20f * s, cy + 0.13f * s)
        path.lineTo(cx + 0.20f * s, cy + 0.25f * s)
        path.lineTo(cx - 0.18f * s, cy + 0.25f * s)
        path.close()
        c.drawPath(path, fill)
    }

    // two mirrored wings in an oval
    private fun mazda(c: Canvas, cx: Float, cy: Float, s: Float) {
        stroke.strokeWidth = 0.028f * s
        val rx = 0.42f * s
        val ry = 0.26f * s
        c.drawOval(RectF(cx - rx, cy - ry, cx + rx, cy + ry), stroke)
        // each wing is a single cubic curve from the bottom centre outwards
        stroke.strokeWidth = 0.045f * s
        val path = Path()
        // The path is never reset between sides, so each moveTo starts a second contour in the
        // same path and both wings are stroked by the single drawPath below.
        for (side in intArrayOf(-1, 1)) {
            path.moveTo(cx, cy + 0.15f * s)
            path.cubicTo(
                cx + side * 0.09f * s, cy - 0.01f * s,
                cx + side * 0.15f * s, cy - 0.15f * s,
                cx + side * 0.30f * s, cy - 0.14f * s,
            )
        }
        c.drawPath(path, stroke)
    }

    // three diamonds meeting at the centre
    private fun mitsubishi(c: Canvas, cx: Float, cy: Float, s: Float) {
        val far = 0.32f * s
        val width = 0.16f * s
        val path = Path()
        for (i in 0 until 3) {
            // Angles are -90, 30 and 150 degrees, so the first diamond points straight up.
            val angle = Math.toRadians(-90.0 + i * 120.0)
            val dx = cos(angle).toFloat()
            val dy = sin(angle).toFloat()
            path.reset()
            path.moveTo(cx, cy)
            // Side corners sit halfway to the tip, offset by width along the perpendicular (-dy,
            // dx).
            path.lineTo(cx + far * dx * 0.5f - width * dy, cy + far * dy * 0.5f + width * dx)
            path.lineTo(cx + far * dx, cy + far * dy)
            path.lineTo(cx + far * dx * 0.5f + width * dy, cy + far * dy * 0.5f - width * dx)
            path.close()
            c.drawPath(path, fill)
        }
    }

    private fun nissan(c: Canvas, cx: Float, cy: Float, s: Float) {
        stroke.strokeWidth = 0.03f * s
        c.drawCircle(cx, cy, 0.30f * s, stroke)
        c.drawRect(cx - 0.40f * s, cy - 0.055f * s, cx + 0.40f * s, cy + 0.055f * s, fill)
    }

    // six stars in an oval
    private fun subaru(c: Canvas, cx: Float, cy: Float, s: Float) {
        stroke.strokeWidth = 0.028f * s
        val rx = 0.44f * s
        val ry = 0.26f * s
        c.drawOval(RectF(cx - rx, cy - ry, cx + rx, cy + ry), stroke)
        // one large star plus five small ones, positioned in units of s
        star(c, cx - 0.21f * s, cy, 0.115f * s)
        val cluster = arrayOf(
            floatArrayOf(+0.02f, -0.10f), floatArrayOf(+0.14f, -0.06f),
            floatArrayOf(+0.25f, -0.02f), floatArrayOf(+0.14f, +0.07f),
            floatArrayOf(+0.02f, +0.11f),
        )
        // Offsets are fractions of s from the oval centre.
        for (p in cluster) star(c, cx + p[0] * s, cy + p[1] * s, 0.055f * s)
    }

    // four-pointed star: tips at distance r, inner corners offset by 0.28 r on both axes
    private fun star(c: Canvas, x: Float, y: Float, r: Float) {
        // For example, r = 0.115 s puts the inner corners at about 0.032 s from the centre on each
        // axis.
        val inner = 0.28f * r
        val path = Path()
        path.moveTo(x, y - r)
        path.lineTo(x + inner, y - inner)
        path.lineTo(x + r, y)
        path.lineTo(x + inner, y + inner)
        path.lineTo(x, y + r)
        path.lineTo(x - inner, y + inner)
        path.lineTo(x - r, y)
        path.lineTo(x - inner, y - inner)
        path.close()
        c.drawPath(path, fill)
    }

    // outer ring with the two inner ovals
    private fun toyota(c: Canvas, cx: Float, cy: Float, s: Float) {
        stroke.strokeWidth = 0.036f * s
        val rx = 0.44f * s
        val ry = 0.28f * s
        c.drawOval(RectF(cx - rx, cy - ry, cx + rx, cy + ry), stroke)
        val inner = 0.105f * s
        c.drawOval(RectF(cx - inner, cy - 0.25f * s, cx + inner, cy + 0.08f * s), stroke)
        val side = 0.31f * s
        c.drawOval(RectF(cx - side, cy - 0.05f * s, cx + side, cy + 0.15f * s), stroke)
    }

    // circle with a V above a W
    private fun volkswagen(c: Canvas, cx: Float, cy: Float, s: Float) {
        val ring = 0.03f * s
        stroke.strokeWidth = ring
        c.drawCircle(cx, cy, 0.36f * s, stroke)
        stroke.strokeWidth = 0.052f * s
        val split = 0.13f * s
        val capY = cy - 0.25f * s
        val path = Path()
        path.moveTo(cx - split, capY)
        // The V meets just above the centre, a ring width up.
        path.lineTo(cx, cy - ring)
        path.lineTo(cx + split, capY)
        c.drawPath(path, stroke)
        val reach = 0.24f * s
        val shoulderY = cy - 0.01f * s
        val arm = 0.12f * s
        val tee = Path()
        tee.moveTo(cx - reach, shoulderY)
        tee.lineTo(cx - arm, cy + reach)
        tee.lineTo(cx, cy + 0.04f * s)
        tee.lineTo(cx + arm, cy + reach)
        tee.lineTo(cx + reach, shoulderY)
        c.drawPath(tee, stroke)
    }

    // circle with an arrow pointing up and to the right
    private fun volvo(c: Canvas, cx: Float, cy: Float, s: Float) {
        stroke.strokeWidth = 0.034f * s
        val radius = 0.28f * s
        c.drawCircle(cx, cy, radius, stroke)
        val angle = Math.toRadians(-45.0)
        // -45 degrees points up and to the right because y grows downwards.
        val (dx, dy) = cos(angle).toFloat() to sin(angle).toFloat()
        c.drawLine(cx + dx * radius * 0.5f, cy + dy * radius * 0.5f, cx + dx * radius * 1.35f, cy + dy * radius * 1.35f, stroke)
        // The head's base sits 0.3 head lengths behind the shaft end, covering its round cap. The
        // head is 0.095 s long and 0.076 s half-wide.
        val point = radius * 1.35f + 0.7f * 0.095f * s
        val tip = Path()
        val px = cx + dx * point
        val py = cy + dy * point
        tip.moveTo(px, py)
        tip.lineTo(px - dx * 0.095f * s + dy * 0.095f * s * 0.8f, py - dy * 0.095f * s - dx * 0.095f * s * 0.8f)
        tip.lineTo(px - dx * 0.095f * s - dy * 0.095f * s * 0.8f, py - dy * 0.095f * s + dx * 0.095f * s * 0.8f)
        tip.close()
        c.drawPath(tip, fill)
    }

    // --- boilerplate ------------------------------------------------------------------------

    override fun setAlpha(alpha: Int) {} // opacity is set by strength
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Required by Drawable; the mark always paints its own background.")
    override fun getOpacity(): Int = PixelFormat.OPAQUE

    companion object {
        /**
         * Gives an alpha of 12.
         */
        const val DEFAULT_PERCENT = 5

        /** Share of the bounds the mark may take. */
        private const val FILL = 0.98f

        // Built-in typefaces: a bold italic serif for the Ford script, a bold sans for the wordmarks.
        private val SCRIPT: Typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC)
        private val WORDMARK: Typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)

        // Drawn marks by make name, with their width and height in units of the scale.
        private val MARKS = mapOf(
            "Audi" to Badge(0.78f, 0.26f) { c, cx, cy, s -> audi(c, cx, cy, s) },
            "BMW" to Badge(0.71f, 0.71f) { c, cx, cy, s -> bmw(c, cx, cy, s) },
            "Ford" to Badge(0.87f, 0.53f) { c, cx, cy, s -> ford(c, cx, cy, s) },
            "Holden" to Badge(1f, 0.42f) { c, cx, cy, s -> holden(c, cx, cy, s) },
            "Honda" to Badge(0.62f, 0.7f) { c, cx, cy, s -> honda(c, cx, cy, s) },
            "Hyundai" to Badge(0.87f, 0.55f) { c, cx, cy, s -> hyundai(c, cx, cy, s) },
            "Jeep" to Badge(0.99f, 0.34f) { c, cx, cy, s -> jeep(c, cx, cy, s) },
            "Kia" to Badge(0.82f, 0.44f) { c, cx, cy, s -> kia(c, cx, cy, s) },
            "Land Rover" to Badge(0.99f, 0.55f) { c, cx, cy, s -> landRover(c, cx, cy, s) },
            "Lexus" to Badge(0.62f, 0.75f) { c, cx, cy, s -> lexus(c, cx, cy, s) },
            "Mazda" to Badge(0.87f, 0.55f) { c, cx, cy, s -> mazda(c, cx, cy, s) },
            "Mitsubishi" to Badge(0.72f, 0.66f) { c, cx, cy, s -> mitsubishi(c, cx, cy, s) },
            "Nissan" to Badge(0.81f, 0.62f) { c, cx, cy, s -> nissan(c, cx, cy, s) },
            "Subaru" to Badge(0.91f, 0.55f) { c, cx, cy, s -> subaru(c, cx, cy, s) },
            "Toyota" to Badge(0.92f, 0.6f) { c, cx, cy, s -> toyota(c, cx, cy, s) },
            "Volkswagen" to Badge(0.75f, 0.75f) { c, cx, cy, s -> volkswagen(c, cx, cy, s) },
            "Volvo" to Badge(0.74f, 0.74f) { c, cx, cy, s -> volvo(c, cx, cy, s) },
        )

        /**
         * A logo drawable for the make, if the app has one: named `logo_` plus the make in lower
         * case with every run of other characters than a-z and 0-9 turned into `_`
         * (e.g. logo_land_rover). Absent, the built-in drawn mark is used.
         */
        private fun suppliedLogo(context: Context, make: String): Drawable? {
            // A blank make skips the resource lookup.
            if (make.isBlank()) return null
            // For example, "Land Rover" becomes logo_land_rover. Characters outside a-z and 0-9,
            // including accented letters, become "_".
            val name = "logo_" + make.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "_")
            val id = context.resources.getIdentifier(name, "drawable", context.packageName)
            // getIdentifier returns 0 when no drawable has that name. mutate() stops the alpha set
            // in draw from reaching other users of the same resource.
            return if (id != 0) context.getDrawable(id)?.mutate() else null
        }

        /**
         * Set a [MakeMark] as the background of [activity]'s content view, reading the make and
         * strength from `settings`.
         */
        fun applyTo(activity: Activity) {
            // Set on the first child of the content root, not on the window.
            val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
            // A content root without children leaves the background unchanged.
            val content = root.getChildAt(0) ?: return
            val prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
            // Settings are read once here, so a changed make or strength shows only after applyTo
            // runs again. A missing make gives "" and a plain background.
            content.background = MakeMark(
                activity,
                prefs.getString("car_make", "") ?: "",
                activity.getColor(R.color.bg),
                prefs.getInt("logo_alpha", DEFAULT_PERCENT),
            )
        }
    }
}
