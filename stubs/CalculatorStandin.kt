// Stand-in pentru calculatorul controlat (agentul de pe celălalt capăt; nu face parte din
// aplicație): cheia lui de identitate, legat la releu prin ConexiuneCv-ul proiectului. Acceptă
// cererile (sau le refuză), face handshake-ul țintei, verifică dezvăluirea, tipărește codul de
// verificare și trimite salut, două monitoare, o formă de cursor, poziția cursorului după fiecare
// mesaj de mouse și cadre JPEG ale unei imagini desenate din ce a primit (clicuri, taste, text,
// clipboard). Tipărește fiecare mesaj de intrare decodat.
package standin

import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ro.jalberix.clearviewer.protocol.ActiuneMouse
import ro.jalberix.clearviewer.protocol.CanalReleuV2
import ro.jalberix.clearviewer.protocol.CanaleSesiune
import ro.jalberix.clearviewer.protocol.Chei
import ro.jalberix.clearviewer.protocol.ContextCheiV2
import ro.jalberix.clearviewer.protocol.CursorPozitie
import ro.jalberix.clearviewer.protocol.DrepturiSesiune
import ro.jalberix.clearviewer.protocol.Expeditor
import ro.jalberix.clearviewer.protocol.HandshakeV2
import ro.jalberix.clearviewer.protocol.IdentitateMemorie
import ro.jalberix.clearviewer.protocol.InfoMonitor
import ro.jalberix.clearviewer.protocol.JsonJs
import ro.jalberix.clearviewer.protocol.MesajControl
import ro.jalberix.clearviewer.protocol.Mesaje
import ro.jalberix.clearviewer.protocol.Mouse
import ro.jalberix.clearviewer.protocol.Octeti
import ro.jalberix.clearviewer.protocol.ParolaAcces
import ro.jalberix.clearviewer.protocol.Placa
import ro.jalberix.clearviewer.protocol.ReleuV2
import ro.jalberix.clearviewer.protocol.ScopConexiune
import ro.jalberix.clearviewer.protocol.Tasta
import ro.jalberix.clearviewer.protocol.TextUnicode
import ro.jalberix.clearviewer.sesiune.ConexiuneCv
import ro.jalberix.clearviewer.sesiune.ConfigReleu

class CalculatorStandin(
    private val config: ConfigReleu,
    /** Motivul cu care refuză cererile; null = le acceptă. */
    private val refuza: String? = null,
    /** Parola accesului cu parolă; null = fără. */
    private val parola: String? = null,
    /** După cât timp trimite „stop”; null = niciodată. */
    private val stopDupaMs: Long? = null,
    /** Cât așteaptă înainte să accepte o cerere. */
    private val acceptaDupaMs: Long = 0,
    /** Cât așteaptă persoana să confirme codul înainte de salut și de prima imagine. */
    private val confirmaDupaMs: Long = 0,
    private val nume: String = "Calculator stand-in",
) {
    val identitate = IdentitateMemorie(Chei.genereaza())
    @Volatile var id: String? = null; private set
    /** Codul de verificare al ultimei sesiuni. */
    @Volatile var cod: String? = null; private set
    /** Mesajele de intrare decodate, în ordine (cum se tipăresc). */
    val intrari: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    /**
     * The clipboard text is fixed. It is sent once after the greeting, and clipboard messages from
     * the phone are only logged and drawn, never stored.
     */
    val clipboard = "text din clipboardul calculatorului"
    /**
     * Two fixed monitors at scale 1.0 are reported, whatever displays the machine really has, with
     * the second placed at x 800 to the right of the first.
     */
    val monitoare = listOf(InfoMonitor(0, 0, 0, 800, 600, true, 1.0, "Principal"), InfoMonitor(1, 800, 0, 640, 480, false, 1.0, "Al doilea"))

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var sesiune: Sesiune? = null

    fun porneste(): CalculatorStandin {
        scope.launch {
            val c = ConexiuneCv.deschide(config, identitate, ScopConexiune.Control, null, "standin")
            id = c.idAutentificat
            println("calculator: ID ${id}")
            while (true) {
                val m = c.primesteMesaj() ?: break
                if (m.t != "cerere-primita") continue
                val sid = m.sir("sid")!!
                println("calculator: cerere $sid de la ${m.sir("de")} (${m.sir("nume")}, ${m.sir("drepturi")})")
                // With a refusal reason set, every incoming request is refused with that same
                // reason, and no session is ever opened.
                if (refuza != null) { c.trimiteText(ReleuV2.refuz(sid, refuza)); continue }
                scope.launch {
                    delay(acceptaDupaMs)
                    try {
                        Sesiune(sid, m.sir("de")!!, m.octeti("cheie"), m.octeti("angajament"),
                            DrepturiSesiune.din(m.sir("drepturi"))!!).also { sesiune = it }.ruleaza()
                    } catch (e: Exception) { println("calculator: sesiune $sid: $e") }
                }
            }
        }
        return this
    }

    fun opreste() = scope.cancel()

    /** Trimite telefonului un mesaj de control (drepturi, desktop, eroare…) în sesiunea curentă. */
    fun trimite(m: ByteArray) { sesiune?.trimite(m) }

    fun control(t: String, camp: String, valoare: String) =
        Mesaje.codeazaControl(buildJsonObject { put("t", t); put(camp, valoare) })

    private inner class Sesiune(val sid: String, val idA: String, val ia: ByteArray, val angajament: ByteArray,
                                var drepturi: DrepturiSesiune) {
        lateinit var date: ConexiuneCv
        lateinit var canale: CanaleSesiune
        var activ = 0
        var cadru = 0L
        val urme = ArrayList<String>()
        val sare = Octeti.aleator(16)

        fun trimite(m: ByteArray) = date.trimiteCriptat(canale.trimitere, m)

        suspend fun ruleaza() {
            date = ConexiuneCv.deschide(config, identitate, ScopConexiune.Date, sid, "standin")
            try { dialog() } finally { date.inchide() }
        }

        private suspend fun dialog() {
            val idB = id!!
            val efemera = Chei.genereaza()
            val aPub = Chei.rawDinPublica(efemera.public)
            date.trimiteText(JsonJs.text(buildJsonObject {
                put("t", "handshake"); put("sid", sid)
                put("cheieIdentitate", Octeti.b64u(identitate.publicaRaw)); put("cheieEfemera", Octeti.b64u(aPub))
                put("semnatura", Octeti.b64u(HandshakeV2.semneazaTinta(sid, idA, idB, ia, angajament, aPub, identitate)))
                put("nume", nume)
                if (parola != null) { put("parolaSare", Octeti.b64u(sare)); put("parolaIteratii", ITERATII) }
            }))
            val primit = date.primeste() ?: return
            val dezv = ReleuV2.parseaza(primit.text!!, CanalReleuV2.InstantaSpreReleu)
            if (dezv.t == "inchis") return
            val tPub = dezv.octeti("cheie")
            HandshakeV2.verificaAngajament(tPub, angajament)
            HandshakeV2.verificaSolicitant(sid, idA, idB, identitate.publicaRaw, aPub, tPub, ia, dezv.octeti("semnatura"))
            val (k, c) = HandshakeV2.deschideCanale(efemera.private, ContextCheiV2(sid, idA, idB, tPub, aPub), false)
            canale = k; cod = c
            println("calculator: cod de verificare ${HandshakeV2.formateazaCod(c)}")
            if (stopDupaMs != null) scope.launch { delay(stopDupaMs); trimite(Mesaje.controlStop("utilizator")) }
            while (true) {
                val p = date.primeste() ?: return
                if (p.text != null) { println("calculator: releu ${p.text}"); return }
                val m = Mesaje.decodeaza(k.primire.decripteaza(p.binar!!), Expeditor.Solicitant)
                val text = descrie(m) ?: continue
                println("calculator: intrare $text")
                intrari.add(text)
                if (m is MesajControl && m.t == "salut") { delay(confirmaDupaMs); if (!salut(m, tPub, aPub)) return else continue }
                if (m is MesajControl && m.t == "inchide") return
                // Ctrl+Alt+Del only produces a "desktop" message of type winlogon; no key sequence
                // is performed.
                if (m is MesajControl && m.t == "ctrlAltDel") trimite(control("desktop", "tip", "winlogon"))
                // The reported cursor position simply echoes the mouse coordinates on the active
                // screen; no real pointer moves.
                if (m is Mouse) trimite(Mesaje.codeazaCursorPozitie(CursorPozitie(activ, true, m.x, m.y)))
                if (m !is Mouse || m.actiune != ActiuneMouse.Miscare) { urme.add(text); cadruComplet() }
            }
        }

        private fun salut(m: MesajControl, tPub: ByteArray, aPub: ByteArray): Boolean {
            val dovada = m.sir("parola")
            if (parola != null && dovada.isNotEmpty()) {
                val cheie = ParolaAcces.cheie(parola, sare, ITERATII)
                val asteptata = ParolaAcces.dovada(cheie, ParolaAcces.mesaj(sid, idA, id!!, ia, identitate.publicaRaw, tPub, aPub))
                if (Octeti.b64u(asteptata) != dovada) {
                    println("calculator: parola gresita")
                    trimite(Mesaje.controlEroare("parola-gresita"))
                    date.trimiteText(ReleuV2.inchide(sid, "tehnician"))
                    return false
                }
            }
            trimite(Mesaje.controlSalutTinta("standin 1.0", "utilizator", drepturi))
            trimite(Mesaje.controlMonitoare(monitoare, activ))
            trimite(formaCursor())
            trimite(Mesaje.controlClipboard(clipboard))
            cadruComplet()
            return true
        }

        private fun descrie(m: Any): String? = when (m) {
            is Mouse -> "mouse ${m.actiune} ${m.buton} ${m.x},${m.y} ecran ${m.ecran}"
            is Tasta -> "tasta ${if (m.apasata) "apasata" else "eliberata"} 0x${Integer.toHexString(m.scancode)}"
            is TextUnicode -> "text ${m.text}"
            is MesajControl -> when (m.t) {
                "ping", "pong", "credite", "calitate" -> null
                "monitor" -> { activ = m.intreg("ecran").toInt(); "monitor $activ" }
                "clipboard" -> "clipboard ${m.sir("text")}"
                else -> "control ${m.t}"
            }
            else -> null
        }

        /** Desenează ecranul activ și îl trimite ca patru plăci JPEG; ultima încheie cadrul. */
        fun cadruComplet() {
            val mon = monitoare[activ]
            val img = BufferedImage(mon.w, mon.h, BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            // Each frame is drawn from scratch: a solid colour for the screen, its title, and the
            // last 20 recorded inputs cut to 70 characters each. It is not a capture of a real
            // screen.
            g.color = if (activ == 0) Color(0x2E, 0x7D, 0x32) else Color(0x6A, 0x1B, 0x9A)
            g.fillRect(0, 0, mon.w, mon.h)
            g.color = Color.WHITE
            g.font = Font(Font.SANS_SERIF, Font.BOLD, 22)
            g.drawString("$nume – ecran ${activ + 1} (${mon.w}x${mon.h})", 20, 40)
            g.font = Font(Font.MONOSPACED, Font.PLAIN, 16)
            urme.takeLast(20).forEachIndexed { i, t -> g.drawString(t.take(70), 20, 80 + i * 22) }
            g.dispose()
            cadru++
            val pw = mon.w / 2; val ph = mon.h / 2
            for (i in 0 until 4) {
                val x = (i % 2) * pw; val y = (i / 2) * ph
                val out = ByteArrayOutputStream()
                ImageIO.write(img.getSubimage(x, y, pw, ph), "jpg", out)
                trimite(Mesaje.codeazaPlaca(Placa(activ, i == 3, true, Mesaje.FORMAT_JPEG, cadru, x, y, pw, ph, out.toByteArray())))
            }
        }
    }

    companion object {
        const val ITERATII = 1000

        /** Forma cursorului: un pătrat galben de 16×16 cu vârful în centru, codat cum îl citește Mesaje
         *  (tip, un octet liber, hotX, hotY, id-ul formei, apoi PNG-ul). */
        fun formaCursor(): ByteArray {
            val img = BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)
            img.createGraphics().apply { color = Color.YELLOW; fillRect(0, 0, 16, 16); dispose() }
            val png = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
            val r = ByteArray(Mesaje.ANTET_CURSOR_FORMA + png.size)
            // The cursor shape is always the same 16×16 yellow square with hotspot 8,8 and shape
            // id 1. It is sent once per session, right after the greeting.
            r[0] = Mesaje.TIP_CURSOR_FORMA
            Octeti.scrieU16(r, 2, 8); Octeti.scrieU16(r, 4, 8); Octeti.scrieU32(r, 6, 1)
            png.copyInto(r, Mesaje.ANTET_CURSOR_FORMA)
            return r
        }
    }
}
