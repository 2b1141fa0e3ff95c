/*
 * Runs a remote-desktop session screen. It builds a Viewer from the stored server and name
 * settings, wraps it in a RemoteScreenView, lays out a status bar above the view and a button row
 * below it, and then connects using the code from the intent. The Viewer reports back through the
 * ViewerListener methods. Text updates are posted to the main thread through ui, while frame, tile
 * and cursor data are handed to the screen view without posting. The finished flag is set in
 * onDestroy before disconnecting, so a session-ended callback arriving after that shows no dialog.
 */
package com.telrora.soporte.app

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.telrora.soporte.rsmobile.Viewer
import com.telrora.soporte.rsmobile.ViewerListener

/**
 * Pantalla de sesión remota: muestra el escritorio y permite controlarlo con táctil y teclado
 * a través de [RemoteScreenView].
 */
class ViewerActivity : Activity(), ViewerListener {

    companion object {
        /**
         * Intent extra key read in onCreate. If the extra is absent, an empty string is passed to
         * connect.
         */
        const val EXTRA_CODE = "code"
    }

    private val ui = Handler(Looper.getMainLooper())
    private lateinit var viewer: Viewer
    private lateinit var screen: RemoteScreenView

    private lateinit var status: TextView
    private lateinit var verification: TextView

    private var controlAllowed = false
    /**
     * Set only in onDestroy and read only in onEnded.
     */
    private var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The Viewer must exist before the screen view, because RemoteScreenView receives it in
        // its constructor.
        viewer = Viewer(Prefs.server(this), Prefs.name(this), this)
        screen = RemoteScreenView(this, viewer)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        // Barra de estado superior.
        val bar = vbox(this).apply {
            setPadding(dp(8), dp(4), dp(8), dp(4))
            // The lateinit status and verification labels are assigned here, before connect runs,
            // so callbacks posted later always find them initialised.
            status = label("Conectando…", 14f)
            verification = label("", 18f).apply { setTextColor(Color.rgb(0, 120, 0)) }
            addView(status)
            addView(verification)
        }
        root.addView(bar, LinearLayout.LayoutParams(MATCH, WRAP))

        // La imagen del escritorio toma todo el espacio central.
        root.addView(screen, LinearLayout.LayoutParams(MATCH, 0, 1f))

        // Barra de botones de control.
        val tools = hbox(this)
        tools.addView(button("Teclado") { screen.showKeyboard() }, weight1())
        tools.addView(button("Esc") { viewer.combo("Escape") }, weight1())
        // Key names are joined with "+" to send the keys as a single combination.
        tools.addView(button("Ctrl+Alt+Supr") { viewer.combo("ControlLeft+AltLeft+Delete") }, weight1())
        tools.addView(button("Imagen") { viewer.requestFullFrame() }, weight1())
        tools.addView(button("Salir") { viewer.disconnect() }, weight1())
        root.addView(tools, LinearLayout.LayoutParams(MATCH, WRAP))

        fitSystemBars(root, 0)
        setContentView(root)

        val code = intent.getStringExtra(EXTRA_CODE) ?: ""
        // Connecting is the last step, after setContentView, so the whole layout exists before any
        // listener callback can arrive.
        viewer.connect(code)
    }

    override fun onPause() {
        super.onPause()
        // Sin teclas/botones colgados si se va a segundo plano.
        viewer.releaseAll()
    }

    override fun onDestroy() {
        finished = true
        // Runs after finished is set, so an onEnded triggered by this disconnect returns early.
        viewer.disconnect()
        super.onDestroy()
    }

    // --- ViewerListener (hilos de la sesión → UI) ---------------------------

    override fun onStage(stage: String) {
        ui.post {
            status.text = when (stage) {
                "dialing" -> "Conectando con el servidor…"
                "waiting" -> "Esperando a que el usuario acepte en su equipo…"
                "channel" -> "Aceptado. Estableciendo canal cifrado…"
                else -> "Conectado"
            }
        }
    }

    override fun onSession(peer: String, verification: String, mode: String) {
        ui.post {
            status.text = "Conectado a $peer ($mode)"
            this.verification.text = "Verificación: $verification  (compruébelo con el usuario)"
        }
    }

    override fun onFrame(screenW: Long, screenH: Long, jpeg: ByteArray) {
        // Long values are narrowed to Int with toInt, so anything outside the Int range would be
        // truncated.
        screen.onFrame(screenW.toInt(), screenH.toInt(), jpeg)
    }

    override fun onTile(screenW: Long, screenH: Long, x: Long, y: Long, w: Long, h: Long, jpeg: ByteArray) {
        screen.onTile(screenW.toInt(), screenH.toInt(), x.toInt(), y.toInt(), w.toInt(), h.toInt(), jpeg)
    }

    override fun onControl(allowed: Boolean, localLocked: Boolean) {
        ui.post {
            controlAllowed = allowed
            // Removes any earlier control suffix so repeated calls replace it instead of stacking.
            // For example, "Conectado a X (m) · control permitido" becomes "Conectado a X (m)"
            // before the new suffix is added.
            val base = status.text.toString().substringBefore(" · ")
            status.text = base + if (allowed) " · control permitido" else " · SOLO VER (el usuario no permite el control)"
        }
    }

    override fun onCursor(x: Long, y: Long, visible: Boolean) {
        screen.onCursor(x.toInt(), y.toInt(), visible)
    }

    override fun onStats(fps: Double, kbps: Long, latencyMs: Long) {
        ui.post {
            // With fps 29.6, kbps 512 and latencyMs 40, the window title becomes "30 fps · 512
            // kbit/s · 40 ms".
            title = String.format("%.0f fps · %d kbit/s · %d ms", fps, kbps, latencyMs)
        }
    }

    override fun onEnded(reason: String) {
        ui.post {
            if (finished) return@post
            // The dialog is non-cancelable, so the activity closes only when Aceptar is pressed.
            AlertDialog.Builder(this)
                .setTitle("Sesión terminada")
                .setMessage(reason)
                .setCancelable(false)
                .setPositiveButton("Aceptar") { _, _ -> finish() }
                .show()
        }
    }
}
