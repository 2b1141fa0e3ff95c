/*
 * Runs ViewerActivity under Robolectric with code "123" and checks the screen and the log lines
 * written under tag "rsmobile". The helper at walks child indices down from the content root's
 * first child. This makes the remote screen at(1) and the buttons at(2, n). settle first sleeps so
 * that work on the Viewer's own thread can finish, then idles the main looper so posted UI updates
 * run. It returns every log message so far.
 */
package com.telrora.soporte.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ViewerActivityTest {
    /**
     * setup() drives the activity through create, start and resume before any test runs.
     */
    private val run = Robolectric.buildActivity(ViewerActivity::class.java, Intent().putExtra("code", "123")).setup()
    private val screen = at(1)

    private fun at(vararg path: Int) = path.fold(run.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)) { v, i -> (v as ViewGroup).getChildAt(i) }

    private fun settle(): List<String> {
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowLog.getLogsForTag("rsmobile").map { it.msg }
    }

    @Test fun opensAndEndsSession() {
        settle()
        assertEquals("Conectado a 123 (control) · control permitido", (at(0, 0) as TextView).text)
        at(2, 4).performClick()
        settle()
        assertEquals("Sesión cerrada", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test fun showsAndTouchesScreen() {
        settle()
        val y = screen.height / 2f
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 80f, y, 0))
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160f, y, 0))
        // The expected points fit a scale of one half: view x 80 and 160 double to 160 and 320,
        // while view y maps to 200.
        assertEquals(listOf("pointer 160 200 1", "pointer 320 200 0"), settle())
        val b = Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888).also { screen.draw(Canvas(it)) }
        // The press painted an 8x8 white tile centred on desktop (160, 200), which appears around
        // view x 80.
        assertEquals(Color.WHITE, b.getPixel(80, y.toInt()))
    }

    @Test fun types() {
        for (key in listOf(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_DEL)) screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        for (button in 1..2) at(2, button).performClick()
        // Pausing is expected to add the final "release" entry after the two buttons' key combos.
        run.pause()
        assertEquals(listOf("text a", "keys Backspace", "keys Escape", "keys ControlLeft+AltLeft+Delete", "release"), settle())
    }
}
