/*
 * Shows a remote desktop scaled to fit the view and sends touch and key input back to the Viewer.
 * onFrame replaces the whole picture, onTile paints smaller JPEG patches onto it at their desktop
 * coordinates, and onCursor stores a dot position; each one then requests a redraw with
 * postInvalidate, which may be called off the main thread. onDraw and onTouchEvent share one
 * centred scale-to-fit matrix from fit: drawing goes through it, and touches go back through its
 * inverse, so the Viewer gets desktop pixel coordinates. Tiles are ignored until a first frame has
 * arrived. Small layout helpers and Prefs, which reads saved settings with defaults, sit alongside
 * the view.
 */
package com.telrora.soporte.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.telrora.soporte.rsmobile.Viewer

const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT

fun vbox(c: Context) = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
fun hbox(c: Context) = LinearLayout(c)
fun weight1() = LinearLayout.LayoutParams(0, WRAP, 1f)
/**
 * Truncates after scaling, so dp(10) at density 2.5 gives 25 pixels.
 */
fun Context.dp(v: Int) = (v * resources.displayMetrics.density).toInt()
fun Context.label(text: String, sp: Float) = TextView(this).apply { this.text = text; textSize = sp }
fun Context.button(text: String, click: () -> Unit) = Button(this).apply { this.text = text; setOnClickListener { click() } }

fun fitSystemBars(view: View, bottom: Int) = view.setOnApplyWindowInsetsListener { v, insets ->
    val b = insets.getInsets(WindowInsets.Type.systemBars())
    // Adds the extra bottom amount on top of the system bar inset, then returns the insets
    // unchanged rather than consuming them.
    v.setPadding(b.left, b.top, b.right, b.bottom + bottom)
    insets
}

object Prefs {
    /**
     * Reads the "ajustes" file in private mode (0); a key that was never saved yields the default.
     */
    fun server(c: Context) = c.getSharedPreferences("ajustes", 0).getString("server", "localhost")!!
    fun name(c: Context) = c.getSharedPreferences("ajustes", 0).getString("name", "Técnico")!!
}

/** Escritorio remoto a escala; manda táctil y teclado a [viewer]. */
class RemoteScreenView(context: Context, private val viewer: Viewer) : View(context) {
    private var desktop: Bitmap? = null
    private var cursor: FloatArray? = null
    private val pen = Paint()

    fun onFrame(w: Int, h: Int, jpeg: ByteArray) {
        // A decoded bitmap is immutable, so it is copied to a mutable ARGB_8888 bitmap that onTile
        // can draw onto through a Canvas.
        desktop = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).copy(Bitmap.Config.ARGB_8888, true)
        postInvalidate()
    }

    fun onTile(screenW: Int, screenH: Int, x: Int, y: Int, w: Int, h: Int, jpeg: ByteArray) {
        // The tile lands at x, y in desktop pixels; the fit matrix scales it only when it is
        // drawn.
        Canvas(desktop ?: return).drawBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size), x.toFloat(), y.toFloat(), null)
        postInvalidate()
    }

    fun onCursor(x: Int, y: Int, visible: Boolean) {
        // Kept in desktop coordinates; null hides the dot.
        cursor = if (visible) floatArrayOf(x.toFloat(), y.toFloat()) else null
        postInvalidate()
    }

    fun showKeyboard() {
        // Without this, requestFocus fails while the device is in touch mode and the soft keyboard
        // has nothing to attach to.
        isFocusableInTouchMode = true
        requestFocus()
        context.getSystemService(InputMethodManager::class.java)?.showSoftInput(this, 0)
    }

    private fun fit(d: Bitmap) = Matrix().apply {
        val view = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // CENTER keeps the aspect ratio: a 640x400 desktop in a 320x400 view scales by 0.5 to
        // 320x200, offset down by 100.
        setRectToRect(RectF(0f, 0f, d.width.toFloat(), d.height.toFloat()), view, Matrix.ScaleToFit.CENTER)
    }

    override fun onDraw(canvas: Canvas) {
        val d = desktop ?: return
        // Concatenating lets both the bitmap and the cursor be drawn in desktop coordinates, so
        // the cursor radius of 8 is scaled too.
        canvas.concat(fit(d))
        canvas.drawBitmap(d, 0f, 0f, null)
        cursor?.let { canvas.drawCircle(it[0], it[1], 8f, pen) }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val p = floatArrayOf(e.x, e.y)
        // The inverse undoes scale and offset: at scale 0.5 with offset 100, a touch at (80, 200)
        // becomes (160, 200). Before any frame, touches are consumed but not sent.
        Matrix().also { fit(desktop ?: return true).invert(it) }.mapPoints(p)
        // Every action other than ACTION_UP, including moves, reports button state 1.
        viewer.pointer(p[0].toInt(), p[1].toInt(), if (e.actionMasked == MotionEvent.ACTION_UP) 0 else 1)
        return true
    }

    /**
     * Declaring itself a text editor lets showSoftInput open the keyboard for this view.
     */
    override fun onCheckIsTextEditor() = true

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when {
            keyCode == KeyEvent.KEYCODE_DEL -> viewer.combo("Backspace")
            keyCode == KeyEvent.KEYCODE_ENTER -> viewer.combo("Enter")
            // unicodeChar applies the event's meta state, so Shift+A sends "A".
            event.isPrintingKey -> viewer.text("${event.unicodeChar.toChar()}")
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }
}
