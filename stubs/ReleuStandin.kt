// Stand-in pentru serverul releu (nu face parte din aplicație): un server WebSocket mic pe
// 127.0.0.1, la /cv, care face munca releului așa cum o așteaptă codul aplicației: provocarea și
// verificarea semnăturii, un ID pentru fiecare cheie, rutarea cererilor, acordul sau refuzul,
// perechea conexiunilor de date ale unui sid (cadre trecute neatinse) și „inchide” → „inchis”.
package standin

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import ro.jalberix.clearviewer.protocol.CanalReleuV2
import ro.jalberix.clearviewer.protocol.Chei
import ro.jalberix.clearviewer.protocol.IdInstanta
import ro.jalberix.clearviewer.protocol.JsonJs
import ro.jalberix.clearviewer.protocol.MesajReleu
import ro.jalberix.clearviewer.protocol.Octeti
import ro.jalberix.clearviewer.protocol.ProvocareV2
import ro.jalberix.clearviewer.protocol.ReleuV2
import ro.jalberix.clearviewer.protocol.ScopConexiune
import ro.jalberix.clearviewer.sesiune.ConfigReleu

class ReleuStandin(
    /** Numele releului din transcriptul semnat. */
    private val nume: String = ConfigReleu().nume,
    /** După cât timp fără răspuns o cerere se încheie cu „timeout”. */
    private val timeoutCerereMs: Long = 60_000,
) {
    /** Dacă e setat, orice conexiune nouă e refuzată cu acest cod HTTP (429, 503…). */
    @Volatile var codRefuz: Int? = null

    /**
     * The relay listens only on 127.0.0.1. It upgrades requests for /cv to WebSocket and answers
     * any other path with 404.
     */
    private val server = MockWebServer()
    private val control = ConcurrentHashMap<String, WebSocket>()
    private val chei = ConcurrentHashMap<String, String>()
    private val sesiuni = ConcurrentHashMap<String, Sesiune>()
    private val ceas = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }

    private class Sesiune(val a: String, val b: String) {
        val date = HashMap<String, WebSocket>()
        val asteptare = HashMap<String, MutableList<Any>>()
        var acceptata = false
    }

    val port: Int get() = server.port
    val url: String get() = "ws://127.0.0.1:$port"

    fun porneste(port: Int = 0): ReleuStandin {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path != "/cv" -> MockResponse().setResponseCode(404)
                // While set, every new connection gets this bare status code, with no headers or
                // body added.
                codRefuz != null -> MockResponse().setResponseCode(codRefuz!!)
                else -> MockResponse().withWebSocketUpgrade(Legatura())
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun opreste() { server.shutdown(); ceas.shutdownNow() }

    private fun json(t: String, vararg campuri: Pair<String, String?>) = JsonJs.text(buildJsonObject {
        put("t", t); for ((k, v) in campuri) if (v != null) put(k, v)
    })

    private fun laControl(id: String, text: String) { control[id]?.send(text) }

    /** „inchis” pentru celălalt capăt (pe date dacă are, altfel pe control) și pe controlul celui care închide. */
    private fun inchide(sid: String, de: String, motiv: String) {
        val s = sesiuni.remove(sid) ?: return
        val celalalt = if (de == s.a) s.b else s.a
        val mesaj = json("inchis", "sid" to sid, "motiv" to motiv)
        synchronized(s) { s.date[celalalt] }?.send(mesaj) ?: laControl(celalalt, mesaj)
        laControl(de, mesaj)
    }

    private inner class Legatura : WebSocketListener() {
        private val nonce = Octeti.b64u(Octeti.aleator(ProvocareV2.LUNGIME_NONCE))
        private var id: String? = null
        private var sid: String? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(json("provocare", "nonce" to nonce))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                if (id == null) autentifica(webSocket, ReleuV2.parseaza(text, CanalReleuV2.InstantaSpreReleu))
                else if (sid == null) peControl(webSocket, ReleuV2.parseaza(text, CanalReleuV2.InstantaSpreReleu))
                else {
                    val m = ReleuV2.parseaza(text, CanalReleuV2.InstantaSpreReleu)
                    if (m.t == "inchide") inchide(sid!!, id!!, m.sir("motiv")!!) else trece(text)
                }
            } catch (e: Exception) {
                webSocket.send(json("eroare", "cod" to "mesaj-invalid"))
                webSocket.close(4000, e.message?.take(100))
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (sid != null) trece(bytes)
        }

        /** Trece cadrul neatins la celălalt capăt al sid-ului, sau îl ține până se conectează. */
        private fun trece(cadru: Any) {
            val s = sesiuni[sid] ?: return
            val celalalt = if (id == s.a) s.b else s.a
            val ws = synchronized(s) {
                s.date[celalalt].also { if (it == null) s.asteptare.getOrPut(celalalt) { ArrayList() }.add(cadru) }
            }
            if (ws != null) trimite(ws, cadru)
        }

        private fun trimite(ws: WebSocket, cadru: Any) {
            if (cadru is String) ws.send(cadru) else ws.send(cadru as ByteString)
        }

        private fun autentifica(ws: WebSocket, m: MesajReleu) {
            val cheie = m.octeti("cheie")
            val scop = ScopConexiune.entries.firstOrNull { it.text == m.sir("scop") }
            val semnat = scop != null && m.t == "autentificare" &&
                Chei.verificaSemnatura(cheie, m.octeti("semnatura"), ProvocareV2.transcript(nume, nonce, cheie, scop, m.sir("sid")))
            if (!semnat) {
                ws.send(json("eroare", "cod" to "semnatura-invalida"))
                ws.close(4001, "semnatura")
                return
            }
            // Primul candidat liber (sau deja al acestei chei).
            val k = Octeti.b64u(cheie)
            // A key takes the first derived candidate that no other key holds. Entries are never
            // removed from this map, so a key keeps its ID for as long as the server runs.
            val nou = (0 until IdInstanta.INCERCARI_MAX).map { IdInstanta.derivaIdCandidat(cheie, it) }
                .first { chei.putIfAbsent(it, k) ?: k == k }
            if (scop == ScopConexiune.Date) {
                val s = sesiuni[m.sir("sid")]
                if (s == null || (nou != s.a && nou != s.b)) {
                    ws.send(json("eroare", "cod" to "sid-necunoscut"))
                    ws.close(4002, "sid")
                    return
                }
                sid = m.sir("sid")
                id = nou
                ws.send(json("autentificat", "id" to nou))
                val deTrimis = synchronized(s) { s.date[nou] = ws; s.asteptare.remove(nou).orEmpty() }
                deTrimis.forEach { trimite(ws, it) }
                // Conexiunea de date a țintei înseamnă acordul ei.
                if (nou == s.b && !s.acceptata) { s.acceptata = true; laControl(s.a, json("acceptat", "sid" to sid)) }
            } else {
                id = nou
                control[nou] = ws
                ws.send(json("autentificat", "id" to nou))
                println("releu: instanta $nou conectata")
            }
        }

        private fun peControl(ws: WebSocket, m: MesajReleu) {
            val eu = id!!
            when (m.t) {
                "cerere" -> {
                    val tinta = m.sir("tinta")!!
                    if (tinta == eu || control[tinta] == null) {
                        ws.send(json("cerere-esuata", "cid" to m.sir("cid"), "cod" to "indisponibil"))
                        return
                    }
                    // Each request gets a random 12-byte sid, and sessions exist only in this
                    // process's memory.
                    val s = Octeti.b64u(Octeti.aleator(12))
                    sesiuni[s] = Sesiune(eu, tinta)
                    ws.send(json("cerere-trimisa", "cid" to m.sir("cid"), "sid" to s))
                    laControl(tinta, json("cerere-primita", "sid" to s, "de" to eu, "cheie" to chei[eu],
                        "nume" to m.sir("nume"), "drepturi" to m.sir("drepturi"), "angajament" to m.sir("angajament"),
                        "motiv" to m.sir("motiv")))
                    ceas.schedule({
                        val ses = sesiuni[s]
                        if (ses != null && !ses.acceptata && sesiuni.remove(s) != null) {
                            laControl(eu, json("refuz", "sid" to s, "motiv" to "timeout"))
                            laControl(tinta, json("inchis", "sid" to s, "motiv" to "timeout"))
                        }
                    }, timeoutCerereMs, TimeUnit.MILLISECONDS)
                }
                "refuz" -> sesiuni.remove(m.sir("sid"))?.let { laControl(it.a, JsonJs.text(m.campuri)) }
                "inchide" -> inchide(m.sir("sid")!!, eu, m.sir("motiv")!!)
                else -> ws.send(json("eroare", "cod" to "mesaj-neasteptat"))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            inchisa(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = inchisa(webSocket)

        private fun inchisa(ws: WebSocket) {
            val eu = id ?: return
            if (sid == null) { control.remove(eu, ws); return }
            // Pierderea conexiunii de date a unui capăt închide sesiunea pentru celălalt.
            if (sesiuni[sid]?.let { synchronized(it) { it.date[eu] } } === ws) inchide(sid!!, eu, "retea")
        }
    }
}
