package ro.jalberix.clearviewer

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ro.jalberix.clearviewer.app.ActivitateSesiune
import ro.jalberix.clearviewer.app.AplicatieCv
import ro.jalberix.clearviewer.app.ServiciuSesiune
import ro.jalberix.clearviewer.app.VedereEcran
import ro.jalberix.clearviewer.protocol.CursorPozitie
import ro.jalberix.clearviewer.protocol.HandshakeV2
import ro.jalberix.clearviewer.protocol.Mesaje
import ro.jalberix.clearviewer.sesiune.SesiuneSolicitant
import ro.jalberix.clearviewer.sesiune.StareSesiune
import standin.CalculatorStandin

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp-mdpi")
class SesiuneTest {
    /**
     * Reading Mediu.releu starts the relay and sets its system property once, before any test in
     * the class runs.
     */
    companion object { @JvmStatic @BeforeClass fun releu() { Mediu.releu } }

    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<AplicatieCv>()
    private val calculatoare = ArrayList<CalculatorStandin>()
    private val scenarii = ArrayList<ActivityScenario<ActivitateSesiune>>()

    @After fun opreste() {
        // Computers stop first, then the live session is disconnected and the app scope cancelled,
        // and the activity scenarios are closed last.
        calculatoare.forEach { it.opreste() }; app.sesiune?.deconecteaza(); app.scope.cancel()
        scenarii.forEach { it.close() }
    }

    private fun calculator(refuza: String? = null, parola: String? = null, stopDupaMs: Long? = null,
                           acceptaDupaMs: Long = 0, confirmaDupaMs: Long = 0) =
        Mediu.calculator(refuza, parola, stopDupaMs, acceptaDupaMs, confirmaDupaMs).also { calculatoare.add(it) }

    private fun deschide(c: CalculatorStandin, control: Boolean = true, parola: String? = null): ActivitateSesiune {
        // A session can only be requested once the app's own instance is connected to the relay.
        Mediu.asteapta { app.instanta.conectat }
        val i = Intent(app, ActivitateSesiune::class.java).putExtra("id", c.id).putExtra("control", control)
        if (parola != null) i.putExtra("parola", parola)
        var a: ActivitateSesiune? = null
        // Earlier scenarios are closed and the current session disconnected, so every launch
        // starts a fresh session.
        scenarii.forEach { it.close() }
        app.sesiune?.deconecteaza()
        scenarii.add(ActivityScenario.launch<ActivitateSesiune>(i).onActivity { a = it })
        // onActivity runs synchronously here, so a has been set by the time it is returned.
        return a!!
    }

    private fun imagine(c: CalculatorStandin, control: Boolean = true): Pair<ActivitateSesiune, VedereEcran> {
        val a = deschide(c, control)
        rule.asteaptaText("Deconectare")
        return a to ecran(a)
    }

    /**
     * Depth-first search of the view tree for the first VedereEcran, or null if there is none.
     */
    private fun ecran(v: View): VedereEcran? = v as? VedereEcran
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { ecran(g.getChildAt(it)) } }
    private fun ecran(a: Activity) = ecran(a.window.decorView)!!

    /**
     * Draws the view into an ARGB bitmap and reads one pixel, so assertions see what the view
     * actually renders.
     */
    private fun pixel(v: View, x: Int, y: Int): Int {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        return b.getPixel(x, y)
    }

    /**
     * Scrolling is attempted and its failure ignored, because not every button sits in a
     * scrollable container.
     */
    private fun apasa(text: String) = rule.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()

    private fun asteaptaIntrare(c: CalculatorStandin, prefix: String) =
        rule.waitUntil(10_000) { c.intrari.any { it.startsWith(prefix) } }

    /** Coordonatele ultimului „mouse [actiune] [buton]” primit de calculator (apoi uită intrările). */
    private fun apasare(c: CalculatorStandin, buton: String, actiune: String = "Apasare"): Pair<Int, Int> {
        asteaptaIntrare(c, "mouse $actiune $buton")
        // The fourth space-separated token holds "x,y". For example, "mouse Apasare Stanga
        // 500,300" gives (500, 300).
        val (x, y) = c.intrari.last { it.startsWith("mouse $actiune $buton") }.split(" ")[3].split(",").map { it.toInt() }
        return x to y
    }

    private fun atinge(v: View, x: Float, y: Float, tinutMs: Long = 50, pana: Pair<Float, Float>? = null) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // With a target, five evenly spaced moves 10 ms apart lead to it. For example, going from
        // x 0 to x 100 passes through 20, 40, 60, 80 and 100.
        if (pana != null) for (i in 1..5) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10,
            MotionEvent.ACTION_MOVE, x + (pana.first - x) * i / 5, y + (pana.second - y) * i / 5, 0))
        // Advances the main looper by the hold time, so long-press handling can fire before the
        // finger lifts.
        ShadowLooper.idleMainLooper(tinutMs, TimeUnit.MILLISECONDS)
        val (ux, uy) = pana ?: (x to y)
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + tinutMs, MotionEvent.ACTION_UP, ux, uy, 0))
    }

    /** Două degete care se depărtează în jurul lui (cx, cy). */
    private fun ciupire(v: View, cx: Float, cy: Float) {
        val t = SystemClock.uptimeMillis()
        // Two finger pointers with ids 0 and 1. ev puts pointer 0 at cx - d and pointer 1 at cx +
        // d. The gesture is: one finger down, a second at spread 120, six moves that widen the
        // spread by 30 each up to 300, then both fingers lift.
        val prop = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun ev(actiune: Int, d: Float, n: Int, dt: Long) = MotionEvent.obtain(t, t + dt, actiune, n, prop,
            Array(n) { i -> MotionEvent.PointerCoords().apply { x = cx + (if (i == 0) -d else d); y = cy; pressure = 1f; size = 1f } },
            0, 0, 1f, 1f, 0, 0, 0, 0)
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 120f, 1, 0))
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120f, 2, 10))
        for (i in 1..6) v.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 120f + i * 30, 2, 10L + i * 16))
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300f, 2, 120))
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 300f, 1, 130))
    }

    /**
     * Toasts are only recorded when the main looper runs, so it is idled on every poll.
     */
    private fun toast(text: String) = rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.showedToast(text) }

    @Test fun conectareaArataCodulApoiImagineaDinPlacileCalculatoruluiSiNumeleRamane() {
        // Confirmation is delayed 2 s so the verification code stays on screen long enough to be
        // checked.
        val c = calculator(confirmaDupaMs = 2_000)
        val a = deschide(c)
        rule.waitUntil(10_000) { c.cod != null }
        rule.asteaptaText(HandshakeV2.formateazaCod(c.cod))
        rule.onNodeWithText(SesiuneSolicitant.TEXT_ASTEPTARE_COD).assertExists()
        rule.asteaptaText("Deconectare")
        val v = ecran(a)
        val p = pixel(v, v.width / 2, v.height / 2)
        // The center pixel must show strong green and weak red, which shows that the computer's
        // image was drawn.
        assertTrue(Integer.toHexString(p), android.graphics.Color.green(p) > 0x60 && android.graphics.Color.red(p) < 0x60)
        val r = app.setari.recente().single()
        assertEquals(listOf(c.id, "Calculator stand-in", app.sesiune!!.amprentaTinta), listOf(r.id, r.nume, r.amprenta))
        app.setari.redenumeste(c.id!!, "Birou")
        deschide(c)
        rule.asteaptaText("Deconectare")
        assertEquals("Birou", app.setari.recente().single().nume)
    }

    @Test fun atingerileDevinClicuriTragereTouchpadSiZoom() {
        val c = calculator()
        val (_, v) = imagine(c)
        val (w, h) = v.width.toFloat() to v.height.toFloat()
        // Factor that fits the computer's 800x600 image into the view. The view center maps to
        // (400, 300), so a point 100*scala px right of center maps to x 500.
        val scala = minOf(w / 800, h / 600)
        // Allows 2 remote pixels of rounding on each axis.
        fun aproape(asteptat: Pair<Int, Int>, primit: Pair<Int, Int>) =
            assertTrue("$asteptat / $primit", Math.abs(asteptat.first - primit.first) <= 2 && Math.abs(asteptat.second - primit.second) <= 2)

        c.intrari.clear(); atinge(v, w / 2 + 100 * scala, h / 2)
        aproape(500 to 300, apasare(c, "Stanga"))
        // Holding for 1 s turns the tap into a right click at the touch point.
        c.intrari.clear(); atinge(v, w / 2, h / 2, tinutMs = 1_000)
        aproape(400 to 300, apasare(c, "Dreapta"))
        // A drag presses the left button at (400, 300) and releases it at (500, 350).
        c.intrari.clear(); atinge(v, w / 2, h / 2, pana = w / 2 + 100 * scala to h / 2 + 50 * scala)
        aproape(500 to 350, apasare(c, "Stanga", "Eliberare"))
        aproape(400 to 300, apasare(c, "Stanga"))

        Thread.sleep(500) // poziția cursorului trimisă înapoi de calculator
        // forma cursorului (pătrat galben) desenată unde spune calculatorul
        rule.waitUntil(10_000) { pixel(v, (w / 2 + 100 * scala).toInt(), (h / 2 + 50 * scala).toInt()) == android.graphics.Color.YELLOW }
        apasa("Touchpad")
        // In touchpad mode a swipe of 50*scala px moves the pointer relative to the cursor, from x
        // 500 to about 550. That is why an x starting with 54 or 55 is accepted.
        c.intrari.clear(); atinge(v, 10f, 10f, pana = 10f + 50 * scala to 10f)
        rule.waitUntil(10_000) { c.intrari.any { it.startsWith("mouse Miscare Stanga 54") || it.startsWith("mouse Miscare Stanga 55") } }
        Thread.sleep(500) // poziția cursorului trimisă înapoi de calculator
        c.intrari.clear(); atinge(v, 10f, 10f)
        // A tap in touchpad mode clicks at the cursor position, not at the touch point.
        aproape(550 to 350, apasare(c, "Stanga"))
        apasa("Touchpad ✓")

        // After a pinch zoom, a center tap lands more than 20 px from x 400. Potrivește restores
        // the fit so the tap maps to (400, 300) again.
        c.intrari.clear(); ciupire(v, w / 4, h / 2)
        c.intrari.clear(); atinge(v, w / 2, h / 2)
        assertTrue(Math.abs(apasare(c, "Stanga").first - 400) > 20)
        apasa("Potrivește")
        c.intrari.clear(); atinge(v, w / 2, h / 2)
        aproape(400 to 300, apasare(c, "Stanga"))
    }

    @Test fun tasteleBareiSiTextulAjungCuScancodurile() {
        val c = calculator()
        val (_, v) = imagine(c)
        apasa("⌨")
        apasa("Esc"); apasa("F5"); apasa("←")
        // Ctrl latches and applies only to the next key, as the expected list shows: 0x1d down,
        // Tab 0xf down and up, then 0x1d up.
        apasa("Ctrl"); apasa("Tab")
        // Committed text reaches the computer as one text entry, not as scancodes.
        v.onCreateInputConnection(EditorInfo()).commitText("salut ă", 1)
        // With Ctrl latched, the committed c is sent as scancodes wrapped in Ctrl, and the latch
        // then clears.
        apasa("Ctrl")
        v.onCreateInputConnection(EditorInfo()).commitText("c", 1)
        assertTrue(v.modificatori.isEmpty())
        apasa("Ctrl+Alt+Del")
        asteaptaIntrare(c, "control ctrlAltDel")
        // Ctrl+Alt+Del is sent as a control message, and the app shows the toast about a UAC
        // window or login screen.
        toast("Pe calculator este deschisă o fereastră de administrator (UAC) sau ecranul de logare.")
        val taste = c.intrari.filter { it.startsWith("tasta") || it.startsWith("text") }
        assertEquals(listOf("apasata 0x1", "eliberata 0x1", "apasata 0x3f", "eliberata 0x3f", "apasata 0xe04b", "eliberata 0xe04b",
            "apasata 0x1d", "apasata 0xf", "eliberata 0xf", "eliberata 0x1d").map { "tasta $it" } + "text salut ă" +
            listOf("apasata 0x1d", "apasata 0x2e", "eliberata 0x2e", "eliberata 0x1d").map { "tasta $it" }, taste)
        apasa("⌨")
        // Pressing the keyboard button again hides the key bar.
        assertTrue(rule.onAllNodesWithText("Esc").fetchSemanticsNodes().isEmpty())
    }

    @Test fun doarVizualizareNuTrimiteNimicPanaLaDrepturiDeControl() {
        val c = calculator()
        // In view-only mode the control buttons are hidden, and neither the tap nor the clipboard
        // button may reach the computer. Once the computer grants control rights, the next tap
        // produces a left click.
        val (_, v) = imagine(c, control = false)
        assertTrue(rule.onAllNodesWithText("Ctrl+Alt+Del").fetchSemanticsNodes().isEmpty())
        assertTrue(rule.onAllNodesWithText("Touchpad").fetchSemanticsNodes().isEmpty())
        atinge(v, v.width / 2f, v.height / 2f)
        apasa("Clipboard →")
        c.trimite(c.control("drepturi", "drepturi", "control"))
        toast("Persoana de la calculator a permis controlul.")
        rule.asteaptaText("Ctrl+Alt+Del")
        assertFalse(c.intrari.toString(), c.intrari.any { it.startsWith("mouse") || it.startsWith("clipboard") })
        atinge(v, v.width / 2f, v.height / 2f)
        apasare(c, "Stanga")
    }

    @Test fun baraMonitoareClipboardRestrangereSiDeconectare() {
        val c = calculator()
        val (a, v) = imagine(c)
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // On connecting, the computer's clipboard is copied into the phone and announced with a
        // toast.
        toast("Clipboardul calculatorului a fost copiat în telefon.")
        assertEquals(c.clipboard, cm.primaryClip!!.getItemAt(0).text)
        cm.setPrimaryClip(ClipData.newPlainText("t", "de pe telefon"))
        apasa("Clipboard →")
        asteaptaIntrare(c, "clipboard de pe telefon")

        apasa("Ecran 2")
        asteaptaIntrare(c, "monitor 1")
        rule.waitUntil(10_000) { android.graphics.Color.blue(pixel(v, v.width / 2, v.height / 2)) > 0x60 }

        c.trimite(Mesaje.codeazaCursorPozitie(CursorPozitie(0, true, 320, 240))) // alt monitor: nu se desenează
        // The locked-desktop notice only shows a toast, and the blue frame stays on screen.
        c.trimite(c.control("desktop", "tip", "blocat"))
        toast("Ecranul calculatorului este blocat.")
        assertTrue(android.graphics.Color.blue(pixel(v, v.width / 2, v.height / 2)) > 0x60)
        c.trimite(Mesaje.controlEroare("disc-plin", "nu mai e loc"))
        toast("Calculatorul a raportat: disc-plin nu mai e loc")

        // ▲ collapses the bar so Deconectare is hidden, and ▼ brings it back.
        apasa("▲")
        assertTrue(rule.onAllNodesWithText("Deconectare").fetchSemanticsNodes().isEmpty())
        apasa("▼")
        apasa("Deconectare")
        // Disconnecting sends control inchide, finishes the activity and leaves the session in
        // state Inchisa.
        asteaptaIntrare(c, "control inchide")
        assertTrue(a.isFinishing)
        assertEquals(StareSesiune.Inchisa, app.sesiune!!.stare)
    }

    @Test fun refuzulAnulareaSiStopulIncheieCuTextulLor() {
        // Each ending shows its own text: the user refusing, cancelling while waiting for consent,
        // and the computer stopping the session after 300 ms.
        val a = deschide(calculator(refuza = "utilizator"))
        rule.asteaptaText("Persoana de la calculator a refuzat conectarea.")
        apasa("Închide")
        assertTrue(a.isFinishing)

        val b = deschide(calculator(acceptaDupaMs = 60_000))
        rule.asteaptaText("Se așteaptă acordul")
        apasa("Anulează")
        assertTrue(b.isFinishing)
        assertEquals(StareSesiune.Inchisa, app.sesiune!!.stare)

        deschide(calculator(stopDupaMs = 300))
        rule.asteaptaText("Persoana de la calculator a oprit sesiunea (Oprește).")
        rule.asteaptaText("Închide")
    }
    @Test fun parolaCorectaAjungeLaImagineFaraCodIarCeaGresitaSiCheiaSchimbataOpresc() {
        val c = calculator(parola = "secret")
        deschide(c, parola = "secret")
        rule.asteaptaText("Deconectare")
        // With the right password the session takes the password path, and no verification code is
        // shown.
        assertTrue(app.sesiune!!.caleParola)
        assertTrue(rule.onAllNodesWithText("Cod de verificare").fetchSemanticsNodes().isEmpty())

        deschide(calculator(parola = "secret"), parola = "gresita")
        rule.asteaptaText(SesiuneSolicitant.TEXT_PAROLA_GRESITA)

        val schimbat = calculator(parola = "secret")
        // Storing another fingerprint for this id makes the computer's key look changed. On the
        // password path the session stops with its own text, and the computer must not record
        // control salut.
        app.setari.retine(schimbat.id!!, null, "alta-amprenta")
        deschide(schimbat, parola = "secret")
        rule.asteaptaText(SesiuneSolicitant.TEXT_CHEIE_SCHIMBATA_PAROLA)
        assertFalse(schimbat.intrari.contains("control salut"))
    }

    @Test fun cheiaSchimbataCereConfirmare() {
        val c = calculator()
        // Without a password, a changed key asks for confirmation. Cancelling ends with the
        // cancellation text, while continuing connects and stores the new fingerprint.
        app.setari.retine(c.id!!, null, "alta-amprenta")
        deschide(c)
        rule.asteaptaText("Cheia ecranului s-a schimbat")
        rule.onNode(hasText("Anulează") and hasAnyAncestor(isDialog())).performClick()
        rule.asteaptaText("Conectare anulată: cheia calculatorului s-a schimbat de la ultima conectare.")

        deschide(c)
        rule.asteaptaText("Cheia ecranului s-a schimbat")
        apasa("Continuă oricum")
        rule.asteaptaText("Deconectare")
        assertEquals(app.sesiune!!.amprentaTinta, app.setari.amprentaRetinuta(c.id!!))
    }

    @Test fun notificareaRevineLaSesiuneaPornitaSiDispareLaSfarsit() {
        val c = calculator()
        val a = deschide(c)
        rule.asteaptaText("Deconectare")
        // Starting the session launched ServiciuSesiune. Running that service posts exactly one
        // notification, and tapping it opens ActivitateSesiune.
        val serviciu = shadowOf(app).nextStartedService
        assertEquals(ServiciuSesiune::class.java.name, serviciu.component!!.className)
        Robolectric.buildService(ServiciuSesiune::class.java, serviciu).create().startCommand(0, 1)
        val nm = app.getSystemService(NotificationManager::class.java)
        val atingere = shadowOf(shadowOf(nm).allNotifications.single().contentIntent).savedIntent
        assertEquals(ActivitateSesiune::class.java.name, atingere.component!!.className)

        val sesiune = app.sesiune
        c.intrari.clear()
        // Opening the notification's intent reattaches to the same session object, and the
        // computer receives a refresh request.
        scenarii.add(ActivityScenario.launch(atingere))
        asteaptaIntrare(c, "control reimprospatare")
        assertTrue(sesiune === app.sesiune)
        rule.asteaptaText("Deconectare")

        // Ending the session must stop the service.
        sesiune!!.deconecteaza()
        rule.waitUntil(10_000) { shadowOf(app).nextStoppedService?.component?.className == ServiciuSesiune::class.java.name }
    }
}
