// Stand-in for the maker's remote-support engine, which no registry serves.
package com.telrora.soporte.rsmobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

interface ViewerListener {
    fun onStage(stage: String)
    fun onSession(peer: String, verification: String, mode: String)
    fun onFrame(screenW: Long, screenH: Long, jpeg: ByteArray)
    fun onTile(screenW: Long, screenH: Long, x: Long, y: Long, w: Long, h: Long, jpeg: ByteArray)
    fun onControl(allowed: Boolean, localLocked: Boolean)
    fun onCursor(x: Long, y: Long, visible: Boolean)
    fun onStats(fps: Double, kbps: Long, latencyMs: Long)
    fun onEnded(reason: String)
}

class Viewer(server: String, private val name: String, private val listener: ViewerListener) {
    private val session = ScheduledThreadPoolExecutor(1) { _, _ -> } // drops what comes after the end
    private val desktop = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(0, 90, 160)) }
    private val sent = mutableListOf<Int>()
    private var latencyMs = 0L

    fun connect(code: String) = session.execute {
        listener.onStage("dialing")
        if (code.isEmpty()) return@execute end("Código no válido")
        listener.onStage("waiting")
        listener.onStage("channel")
        listener.onSession(code, "%06d".format(Math.floorMod("$name$code".hashCode(), 1000000)), "control")
        listener.onControl(true, false)
        requestFullFrame()
        session.scheduleAtFixedRate({
            listener.onStats(sent.size.toDouble(), sent.sum() / 125L, latencyMs)
            sent.clear()
        }, 1, 1, TimeUnit.SECONDS)
    }

    fun pointer(x: Int, y: Int, buttons: Int) = input("pointer $x $y $buttons") {
        if (buttons != 0) {
            val tile = Bitmap.createBitmap(IntArray(64) { Color.WHITE }, 8, 8, Bitmap.Config.ARGB_8888)
            Canvas(desktop).drawBitmap(tile, x - 4f, y - 4f, null)
            listener.onTile(640, 400, x - 4L, y - 4L, 8, 8, jpeg(tile))
        }
        listener.onCursor(x.toLong(), y.toLong(), true)
    }

    fun text(text: String) = input("text $text")
    fun combo(keys: String) = input("keys $keys")
    fun releaseAll() = input("release")
    fun requestFullFrame() = session.execute { listener.onFrame(640, 400, jpeg(desktop)) }
    fun disconnect() = session.execute { end("Sesión cerrada") }

    private fun input(entry: String, work: () -> Unit = {}) {
        val start = System.currentTimeMillis()
        session.execute {
            Log.i("rsmobile", entry)
            work()
            latencyMs = System.currentTimeMillis() - start
        }
    }

    private fun jpeg(image: Bitmap) =
        ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray().also { sent += it.size }

    private fun end(reason: String) = listener.onEnded(reason).also { session.shutdown() }
}
