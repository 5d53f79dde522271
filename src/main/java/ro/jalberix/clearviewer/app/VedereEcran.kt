/*
 * Displays the remote monitor and turns touch and keyboard input into session messages. The
 * session thread calls monitor, placa, cadruComplet, cursor and formaCursor. Tiles are painted
 * into one bitmap under lacat, and the view redraws after each complete frame. Drawing maps remote
 * pixels to the view through scala, dx and dy; laDistanta inverts that mapping for taps and drags,
 * and pinch gestures change the same three values. Typed text goes out as text, except that held
 * modifiers turn the next letter, digit or tasta call into a wrapped key press.
 */
package ro.jalberix.clearviewer.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.InputType
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import ro.jalberix.clearviewer.protocol.ActiuneMouse
import ro.jalberix.clearviewer.protocol.ButonMouse
import ro.jalberix.clearviewer.protocol.CursorForma
import ro.jalberix.clearviewer.protocol.CursorPozitie
import ro.jalberix.clearviewer.protocol.Mesaje
import ro.jalberix.clearviewer.protocol.Placa
import ro.jalberix.clearviewer.sesiune.SesiuneSolicitant

/**
 * Ecranul calculatorului: imaginea monitorului activ, cursorul lui, atingerile transformate
 * în mouse (sau touchpad) și tastatura trimisă ca text și scancoduri.
 */
class VedereEcran(context: Context) : View(context) {
    var sesiune: SesiuneSolicitant? = null
    /**
     * When true, a drag moves the remote cursor relative to where it is, and taps click at the
     * cursor. When false, the touched point itself is clicked or dragged.
     */
    var touchpad = false
    /** Modificatorii ținuți (scancoduri); se apasă în jurul următoarei taste. */
    val modificatori: MutableSet<Int> = LinkedHashSet()
    /**
     * Called after tasta releases and clears the held modifiers, so the key bar can show them as
     * released.
     */
    var laModificatori: (() -> Unit)? = null

    /**
     * Guards imagine, which the session thread replaces and paints while onDraw reads it.
     */
    private val lacat = Any()
    private var imagine: Bitmap? = null
    /**
     * Remote cursor position, in monitor pixels.
     */
    private var cursorX = 0
    private var cursorY = 0
    private var cursorVizibil = false
    private var formaCursor: Bitmap? = null
    /**
     * Hotspot of the cursor image. It is subtracted when drawing, so the hotspot lands on cursorX,
     * cursorY.
     */
    private var hotX = 0
    private var hotY = 0

    // Imaginea se desenează cu scala și deplasarea de mai jos (pixeli de ecran / pixeli la distanță).
    private var scala = 1f
    private var dx = 0f
    private var dy = 0f
    /**
     * True during a drag. Meanwhile cursor() keeps the local position, so remote echoes do not
     * pull the cursor back.
     */
    private var tragere = false
    private val pensula = Paint(Paint.FILTER_BITMAP_FLAG)

    /**
     * The view needs focus in touch mode to get key events and an input connection.
     */
    init {
        isFocusable = true
        isFocusableInTouchMode = true
        setBackgroundColor(Color.rgb(0x20, 0x24, 0x2A))
    }

    // ——— imaginea (apelate de pe firul sesiunii) ————————————————————————————
    fun monitor(w: Int, h: Int) {
        synchronized(lacat) {
            // A new, empty bitmap is made only when the size changes; a call with the same size
            // keeps the painted contents.
            if (imagine?.width != w || imagine?.height != h) imagine = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        }
        // Fitting runs on the UI thread, which owns width, height and the transform.
        post { potriveste() }
    }

    fun placa(p: Placa) {
        // Tiles in any other format, and tiles that fail to decode, are dropped silently.
        if (p.format != Mesaje.FORMAT_JPEG) return
        val b = BitmapFactory.decodeByteArray(p.date, 0, p.date.size) ?: return
        // The tile is painted at its remote offset but shows only once cadruComplet invalidates.
        // It is skipped if no monitor size has arrived yet.
        synchronized(lacat) { imagine?.let { Canvas(it).drawBitmap(b, p.x.toFloat(), p.y.toFloat(), null) } }
        b.recycle()
    }

    fun cadruComplet() = postInvalidate()

    fun cursor(c: CursorPozitie) {
        // vizibil is still applied during a drag.
        if (!tragere) { cursorX = c.x; cursorY = c.y }
        cursorVizibil = c.vizibil
        postInvalidate()
    }

    fun formaCursor(f: CursorForma) {
        // If decoding fails, the shape becomes null and onDraw draws no cursor.
        formaCursor = BitmapFactory.decodeByteArray(f.png, 0, f.png.size)
        hotX = f.hotX; hotY = f.hotY
        postInvalidate()
    }

    /** Încape toată imaginea în vedere, centrată. */
    fun potriveste() {
        val img = imagine ?: return
        // Before layout the size is zero; onSizeChanged runs this again once the size is known.
        if (width == 0 || height == 0) return
        // Example: for a 1080x1920 view and a 1920x1080 monitor, scala = min(0.5625, 1.778) =
        // 0.5625, dx = 0 and dy = (1920 - 607.5) / 2 = 656.25.
        scala = minOf(width.toFloat() / img.width, height.toFloat() / img.height)
        dx = (width - img.width * scala) / 2
        dy = (height - img.height * scala) / 2
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = potriveste()

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        // Translating first and then scaling places a remote pixel p at d + p * scala in the view.
        canvas.translate(dx, dy)
        canvas.scale(scala, scala)
        synchronized(lacat) { imagine?.let { canvas.drawBitmap(it, 0f, 0f, pensula) } }
        val forma = formaCursor
        // Drawn in remote coordinates, so it scales with the image.
        if (cursorVizibil && forma != null) canvas.drawBitmap(forma, (cursorX - hotX).toFloat(), (cursorY - hotY).toFloat(), null)
        canvas.restore()
    }

    // ——— atingeri ———————————————————————————————————————————————————————————
    private fun laDistanta(x: Float, y: Float) = ((x - dx) / scala).toInt() to ((y - dy) / scala).toInt()

    private fun mouse(a: ActiuneMouse, b: ButonMouse, x: Int, y: Int) {
        sesiune?.trimiteMouse(a, b, x, y)
    }

    private fun clic(b: ButonMouse, e: MotionEvent) {
        // Poziția se citește o dată: cursor() o poate schimba între timp de pe firul sesiunii.
        val (x, y) = if (touchpad) cursorX to cursorY else laDistanta(e.x, e.y)
        // With the numbers from potriveste, a tap at view (540, 1000) maps to remote ((540 - 0) /
        // 0.5625, (1000 - 656.25) / 0.5625) = (960, 611). The cursor moves locally before the
        // remote echo arrives.
        cursorX = x; cursorY = y
        // Sends a move, then a press and a release of the chosen button at the same point; the
        // move always carries Stanga.
        mouse(ActiuneMouse.Miscare, ButonMouse.Stanga, x, y)
        mouse(ActiuneMouse.Apasare, b, x, y)
        mouse(ActiuneMouse.Eliberare, b, x, y)
    }

    private val gesturi = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down is what lets GestureDetector report the later tap, long press and
        // scroll.
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapUp(e: MotionEvent): Boolean { clic(ButonMouse.Stanga, e); return true }
        override fun onLongPress(e: MotionEvent) = clic(ButonMouse.Dreapta, e)
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distX: Float, distY: Float): Boolean {
            // Scrolls with several fingers, or during a pinch, belong to zoom.
            if (e2.pointerCount > 1 || zoom.isInProgress) return false
            if (touchpad) {
                tragere = true
                // tragere is set even when no image exists, so cursor updates are held until the
                // finger lifts.
                val img = imagine ?: return true
                // distX is the previous position minus the current one, so it is subtracted, and
                // dividing by scala converts it to remote pixels. For example, at scala 0.5 a
                // 10-pixel move to the right gives distX -10, and cursorX grows by 20; the result
                // is kept inside the monitor.
                cursorX = (cursorX - distX / scala).toInt().coerceIn(0, img.width - 1)
                cursorY = (cursorY - distY / scala).toInt().coerceIn(0, img.height - 1)
                mouse(ActiuneMouse.Miscare, ButonMouse.Stanga, cursorX, cursorY)
                invalidate()
            } else {
                // On the first scroll of a drag, the button is pressed at the start point e1, so
                // the drag begins where the finger touched rather than where it is now.
                if (!tragere && e1 != null) {
                    tragere = true
                    val (x, y) = laDistanta(e1.x, e1.y)
                    mouse(ActiuneMouse.Miscare, ButonMouse.Stanga, x, y)
                    mouse(ActiuneMouse.Apasare, ButonMouse.Stanga, x, y)
                }
                val (x, y) = laDistanta(e2.x, e2.y)
                cursorX = x; cursorY = y
                mouse(ActiuneMouse.Miscare, ButonMouse.Stanga, x, y)
            }
            return true
        }
    })

    private var focarX = 0f
    private var focarY = 0f
    private val zoom = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // The focus is stored so that each step can pan by how far the focus moved.
        override fun onScaleBegin(d: ScaleGestureDetector): Boolean { focarX = d.focusX; focarY = d.focusY; return true }
        override fun onScale(d: ScaleGestureDetector): Boolean {
            // Zoom în jurul focarului, apoi deplasare cu mișcarea lui (două degete).
            val f = d.scaleFactor
            scala *= f
            // Keeps the remote point under the old focus under the new focus. For example, with f
            // 2, dx 0 and focus 100 both times, dx becomes 100 - 100 * 2 = -100, and the remote
            // point shown at view 100 is again at -100 + 2 * 100 = 100.
            dx = d.focusX - (focarX - dx) * f
            dy = d.focusY - (focarY - dy) * f
            focarX = d.focusX; focarY = d.focusY
            invalidate()
            return true
        }
    })

    // Un gest în care a apărut al doilea deget e doar zoom/deplasare, până la ridicarea tuturor degetelor.
    private var douaDegete = false

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // The scale detector sees every event first, so isInProgress is current when gesturi runs.
        zoom.onTouchEvent(e)
        // Each new gesture starts as a single-finger gesture.
        if (e.actionMasked == MotionEvent.ACTION_DOWN) douaDegete = false
        if (e.pointerCount > 1 && !douaDegete) {
            douaDegete = true
            // A cancelled copy of the event stops gesturi from later firing a tap or long press
            // for the first finger.
            gesturi.onTouchEvent(MotionEvent.obtain(e).apply { action = MotionEvent.ACTION_CANCEL })
        }
        if (!douaDegete) gesturi.onTouchEvent(e)
        if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
            // Only direct mode pressed the button when the drag began, so only direct mode
            // releases it.
            if (tragere && !touchpad) mouse(ActiuneMouse.Eliberare, ButonMouse.Stanga, cursorX, cursorY)
            tragere = false
        }
        return true
    }

    // ——— tastatură ——————————————————————————————————————————————————————————
    /** Apasă și eliberează [scancode], în interiorul modificatorilor ținuți, apoi îi eliberează. */
    fun tasta(scancode: Int) {
        val s = sesiune ?: return
        // The set is copied so that clearing it below does not affect the loops. The
        // LinkedHashSet's insertion order is the press order, and release runs in reverse: for
        // example Ctrl down, Shift down, key down and up, Shift up, Ctrl up.
        val mod = modificatori.toList()
        mod.forEach { s.trimiteTasta(true, it) }
        s.trimiteTasta(true, scancode)
        s.trimiteTasta(false, scancode)
        mod.asReversed().forEach { s.trimiteTasta(false, it) }
        // Held modifiers apply to one key only.
        if (mod.isNotEmpty()) {
            modificatori.clear()
            laModificatori?.invoke()
        }
    }

    /** Text tastat; cu modificatori ținuți, o literă sau cifră pleacă drept tastă între ei (Ctrl+C). */
    private fun scrie(text: String) {
        // Only the first character is checked. For example, "c" with Ctrl held is at index 2 of
        // "zxcvbnm", so it gives 0x2C + 2 = 0x2E, sent between the modifiers; the rest of a longer
        // text goes out as plain text.
        val sc = text.firstOrNull()?.let { Scancoduri.literaSauCifra(it) }
        if (modificatori.isEmpty() || sc == null) { sesiune?.trimiteText(text); return }
        tasta(sc)
        if (text.length > 1) sesiune?.trimiteText(text.substring(1))
    }

    override fun onCheckIsTextEditor() = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        // Asks for plain text without suggestions; turning off the extract UI keeps a full-screen
        // editor from hiding the image.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
        // false marks this as not a full editor; each commit is forwarded by the override as it
        // arrives.
        return object : BaseInputConnection(this, false) {
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                scrie(text.toString())
                return true
            }
            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                // Each character deleted before the cursor sends the same scancode that
                // KEYCODE_DEL sends below.
                repeat(beforeLength) { tasta(14) }
                return true
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DEL -> tasta(14)
            KeyEvent.KEYCODE_ENTER -> tasta(28)
            else -> {
                val c = event.unicodeChar
                // Keys with no character go to the default handling.
                if (c == 0) return super.onKeyDown(keyCode, event)
                // toChars also covers characters outside the basic plane, which need two UTF-16
                // units.
                scrie(String(Character.toChars(c)))
            }
        }
        return true
    }
}
