/*
 * Wraps one OkHttp WebSocket to the relay. The listener callbacks run on OkHttp's thread and only
 * push text frames, binary frames or a closure marker into an unbounded channel. Suspending
 * readers take these in order through primeste and primesteMesaj. deschide builds the connection,
 * answers the relay's challenge with a signature and checks the returned ID against the key, all
 * within 15 seconds, and cancels the socket on any failure. The send methods throw
 * ConexiuneInchisa when OkHttp refuses the frame.
 */
package ro.jalberix.clearviewer.sesiune

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import ro.jalberix.clearviewer.protocol.CanalReleuV2
import ro.jalberix.clearviewer.protocol.CanalTrimitere
import ro.jalberix.clearviewer.protocol.CheieIdentitate
import ro.jalberix.clearviewer.protocol.EroareProtocol
import ro.jalberix.clearviewer.protocol.IdInstanta
import ro.jalberix.clearviewer.protocol.MesajReleu
import ro.jalberix.clearviewer.protocol.ProvocareV2
import ro.jalberix.clearviewer.protocol.ReleuV2
import ro.jalberix.clearviewer.protocol.ScopConexiune

/**
 * O conexiune WebSocket autentificată la releu (`/cv`), pe scopul control sau date.
 */
class ConexiuneCv private constructor(private val url: String) : WebSocketListener() {
    /** ID-ul confirmat de releu pentru cheia acestei instanțe. */
    var idAutentificat: String? = null
        /**
         * Set only in deschide, after the returned ID has been checked against the key.
         */
        private set

    /**
     * Written from OkHttp's thread, hence volatile.
     */
    @Volatile var deschisa = false
        private set

    /**
     * Assigned in deschide right after construction; the private constructor means no other code
     * can create a connection.
     */
    private lateinit var ws: WebSocket
    /**
     * The channel is unlimited, so trySend from the listener is never refused for lack of room.
     */
    private val primite = Channel<Any>(Channel.UNLIMITED)

    // ——— evenimentele socketului (firul OkHttp) ————————————————————————————
    override fun onMessage(webSocket: WebSocket, text: String) { primite.trySend(text) }
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) { primite.trySend(bytes.toByteArray()) }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        deschisa = false
        // Answers the relay's close so that the closing handshake completes.
        webSocket.close(1000, null)
        // Code 1000 is a normal close, and readers get null; any other code becomes an error.
        primite.trySend(if (code == 1000) Inchis else ConexiuneInchisa("releul a inchis conexiunea: $code $reason"))
    }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        deschisa = false
        val cod = response?.code
        // The HTTP status is present when the upgrade was refused; for example, 403 gives "releul
        // a refuzat conexiunea (HTTP 403)". A network failure keeps only the exception message.
        primite.trySend(ConexiuneInchisa(if (cod != null) "releul a refuzat conexiunea (HTTP $cod)" else "${t.message}", cod))
    }

    /** Următorul cadru text sau binar; null dacă releul a închis normal. */
    suspend fun primeste(): MesajPrimit? = when (val e = primite.receiveCatching().getOrNull() ?: Inchis) {
        is String -> MesajPrimit(e, null)
        is ByteArray -> MesajPrimit(null, e)
        is ConexiuneInchisa -> { primite.trySend(e); throw ConexiuneInchisa(e.message ?: "", e.codHttp) }
        else -> { primite.trySend(Inchis); null }
    }

    /** Următorul mesaj text al releului; null dacă releul a închis normal. */
    suspend fun primesteMesaj(): MesajReleu? {
        while (true) {
            // primeste puts the closure marker back, so after the end every later call again
            // returns null or throws the same error.
            val m = primeste() ?: return null
            // Binary frames are skipped; text is validated as relay-to-instance.
            return ReleuV2.parseaza(m.text ?: continue, CanalReleuV2.ReleuSpreInstanta)
        }
    }

    fun trimiteText(text: String) {
        // OkHttp's send returns false once the socket is closing or closed, or when its outgoing
        // queue is full.
        if (!ws.send(text)) throw ConexiuneInchisa("conexiunea este inchisa")
    }

    fun trimiteCriptat(canal: CanalTrimitere, clar: ByteArray) {
        // canal encrypts the plain bytes, and the result goes out as a binary frame.
        if (!ws.send(canal.cripteaza(clar).toByteString())) throw ConexiuneInchisa("conexiunea este inchisa")
    }

    fun inchide() { deschisa = false; ws.close(1000, null) }

    /**
     * Unlike inchide, cancel drops the socket at once, without a close handshake.
     */
    fun abandoneaza() { deschisa = false; ws.cancel() }

    private object Inchis

    companion object {
        /**
         * A read timeout of 0 disables it, so OkHttp does not cut an idle relay connection; all
         * connections share this client.
         */
        private val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()

        /** Deschide conexiunea, răspunde provocării releului și întoarce după autentificare. */
        suspend fun deschide(
            config: ConfigReleu,
            identitate: CheieIdentitate,
            scop: ScopConexiune,
            sid: String?,
            versiune: String,
        ): ConexiuneCv {
            val c = ConexiuneCv(config.urlCv())
            // The connection itself is the listener, so frames that arrive before the first read
            // wait in its channel.
            c.ws = client.newWebSocket(Request.Builder().url(c.url).build(), c)
            try {
                // The whole challenge and answer must finish in 15 s; otherwise withTimeout throws
                // and the catch cancels the socket.
                withTimeout(15_000) {
                    val provocare = c.primesteMesaj() ?: throw ConexiuneInchisa("releul a inchis conexiunea")
                    if (provocare.t != "provocare") throw EroareProtocol("mesaj-releu-invalid", "astept provocare")
                    // parseaza has already required nonce as a string for provocare, so the
                    // non-null assertion holds.
                    val semnatura = ProvocareV2.semneaza(config.nume, provocare.sir("nonce")!!, identitate, scop, sid)
                    c.trimiteText(ReleuV2.autentificare(identitate.publicaRaw, scop, sid, semnatura, versiune))
                    val raspuns = c.primesteMesaj() ?: throw ConexiuneInchisa("releul a inchis conexiunea")
                    when (raspuns.t) {
                        "autentificat" -> if (!IdInstanta.verificaIdCheie(raspuns.sir("id"), identitate.publicaRaw))
                            throw EroareProtocol("id-cheie", "ID-ul dat de releu nu corespunde cheii")
                        "eroare" -> throw EroareProtocol(raspuns.sir("cod")!!, "autentificare refuzata de releu")
                        else -> throw EroareProtocol("mesaj-releu-invalid", "astept autentificat")
                    }
                    c.idAutentificat = raspuns.sir("id")
                    c.deschisa = true
                }
            } catch (e: Throwable) {
                // Any failure, including the timeout, cancels the socket before the error is
                // rethrown.
                c.abandoneaza()
                throw e
            }
            return c
        }
    }
}
