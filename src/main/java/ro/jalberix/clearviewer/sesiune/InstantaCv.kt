/*
 * InstantaCv keeps one control connection to a relay open and reconnects with a doubling delay
 * whenever it drops. It uses that connection to send outgoing access requests and to receive
 * incoming ones. cere records each outgoing request in the shared list cereri under lacat, then
 * sends it. buclaControl matches relay replies back to the request, first by cid and then by the
 * sid the relay assigns. Incoming requests go to laCerere or are refused. State changes are
 * reported through laStare, and cere only succeeds while ruleaza holds an open connection.
 */
package ro.jalberix.clearviewer.sesiune

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import ro.jalberix.clearviewer.protocol.CheieIdentitate
import ro.jalberix.clearviewer.protocol.DrepturiSesiune
import ro.jalberix.clearviewer.protocol.EroareProtocol
import ro.jalberix.clearviewer.protocol.IdInstanta
import ro.jalberix.clearviewer.protocol.Octeti
import ro.jalberix.clearviewer.protocol.ReleuV2
import ro.jalberix.clearviewer.protocol.ScopConexiune

class InstantaCv(
    val config: ConfigReleu,
    val identitate: CheieIdentitate,
    val versiune: String,
    private val jurnal: Jurnal = Jurnal { },
) {
    // lacat guards control and cereri and is held only briefly, so network sends always happen
    // outside it.
    private val lacat = Any()
    // Null between connections; it is set only after ConexiuneCv.deschide has authenticated.
    private var control: ConexiuneCv? = null
    // Holds both pending and finished requests until elibereaza removes them, so the limit of four
    // in cere counts finished ones too.
    private val cereri = ArrayList<CerereSolicitant>()
    @Volatile
    var id: String? = null
        private set

    @Volatile
    var stare: StareInstanta = StareInstanta.SeConecteaza
        private set
    val conectat: Boolean get() = stare == StareInstanta.Conectat

    // ——— apeluri de la interfata (oricare fir) ——————————————————————————
    /** Trimite o cerere pe canalul de control si asteapta raspunsul releului.
     *  Daca nu raspunde in 15 s, esueaza cu codul «timeout» (raspunsul
     *  tarziu, oricand, e urmarit de lista interna). */
    suspend fun cere(
        tinta: String,
        drepturi: DrepturiSesiune,
        nume: String,
        motiv: String?,
        angajament: ByteArray?,
        accesParola: Boolean = false,
    ): CerereSolicitant {
        // An unparseable target yields an already failed request that is never added to cereri, so
        // no relay reply can reach it.
        val idNorm = try {
            IdInstanta.normalizeaza(tinta)
        } catch (e: EroareProtocol) {
            return CerereSolicitant(this, "x", tinta).also { it.marcheazaEsuata("id-invalid") }
        }
        // The cid is 12 random bytes in base64url; the relay echoes it in cerere-trimisa and
        // cerere-esuata.
        val cerere = CerereSolicitant(this, Octeti.b64u(Octeti.aleator(12)), idNorm)
        val c: ConexiuneCv? = synchronized(lacat) {
            val actiune = when {
                // The capacity check comes first. Four entries, even if all are finished, give
                // "prea-multe", and so do three pending entries with one slot free.
                cereri.size >= 4 || cereri.count { it.inAsteptare } >= 3 -> "prea-multe"
                control?.deschisa != true -> "fara-legatura"
                idNorm == id -> "tinta-proprie"
                else -> null
            }
            if (actiune != null) {
                cerere.marcheazaEsuata(actiune)
                // Returning here releases the lock, and the rejected request is not registered.
                return cerere
            }
            cereri.add(cerere)
            // The connection is captured under the lock so that the send below runs without
            // holding it.
            control
        }
        try {
            c?.trimiteText(
                ReleuV2.cerere(cerere.cid, idNorm, nume, drepturi, angajament, motiv,
                    accesParola),
            )
        } catch (_: Exception) {
            // If the send fails, the request stays in cereri and is marked failed.
            cerere.marcheazaEsuata("fara-legatura")
            return cerere
        }
        try {
            // The request remains in cereri after a timeout, so a late cerere-trimisa is still
            // matched by cid.
            withTimeout(15_000) { cerere.asteaptaTrimisa() }
        } catch (_: TimeoutCancellationException) {
            cerere.marcheazaEsuata("timeout")
        }
        // A sid exists only once the relay has answered with cerere-trimisa.
        cerere.sid?.let { jurnal.scrie("cerere $it trimisa la ID $idNorm") }
            ?: jurnal.scrie("cerere la ID $idNorm esuata: ${cerere.codEsec}")
        return cerere
    }

    fun refuza(sid: String, motiv: String) {
        // With no connection, the refusal is dropped without a log entry.
        val c = synchronized(lacat) { control } ?: return
        try {
            c.trimiteText(ReleuV2.refuz(sid, motiv))
        } catch (e: Exception) {
            jurnal.scrie("refuz $sid: ${e.message}")
        }
    }

    // ——— bucla instantei ————————————————————————————————————————————————
    suspend fun ruleaza(scope: CoroutineScope) {
        // The delay doubles after each failure and is capped at 60 s: 1, 2, 4, 8, 16, 32, then 60
        // s. It resets to 1 s after each successful connect.
        var intarziere = 1_000L
        while (scope.isActive) {
            seteazaStare(StareInstanta.SeConecteaza, null)
            try {
                val c = ConexiuneCv.deschide(config, identitate, ScopConexiune.Control, null, versiune)
                try {
                    id = c.idAutentificat
                    // control is published only after id is set, so cere never sees a connection
                    // without its own id.
                    synchronized(lacat) { control = c }
                    jurnal.scrie("conectat la releu ${config.adresa} ca ${c.idAutentificat}")
                    seteazaStare(StareInstanta.Conectat, null)
                    intarziere = 1_000L
                    buclaControl(c)
                } finally {
                    synchronized(lacat) { control = null }
                    esueazaCererileInAsteptare("retea")
                    c.abandoneaza()
                }
                jurnal.scrie("canalul de control s-a inchis")
                seteazaStare(StareInstanta.Deconectat, "canalul de control s-a inchis")
            } catch (e: CancellationException) {
                if (!scope.isActive) break
                jurnal.scrie("releu: timp depasit")
                seteazaStare(StareInstanta.Deconectat, "timp depasit")
            } catch (e: EroareProtocol) {
                jurnal.scrie("releu: ${e.message}")
                seteazaStare(StareInstanta.Deconectat, e.message)
            } catch (e: IOException) {
                jurnal.scrie("releu indisponibil: ${e.message}")
                seteazaStare(StareInstanta.Deconectat, e.message)
            } catch (e: IllegalArgumentException) {
                // configurare invalida
                jurnal.scrie("configurare: ${e.message}")
                seteazaStare(StareInstanta.Deconectat, e.message)
            }
            if (!scope.isActive) break
            try {
                delay(intarziere)
            } catch (e: CancellationException) {
                break
            }
            intarziere = minOf(60_000L, intarziere * 2)
        }
        // Requests left pending at shutdown are failed, so no caller of cere waits forever.
        esueazaCererileInAsteptare("retea")
        seteazaStare(StareInstanta.Deconectat, null)
    }

    private suspend fun buclaControl(c: ConexiuneCv) {
        while (true) {
            // Null means the relay closed the channel; ruleaza then logs the closure and
            // reconnects.
            val m = c.primesteMesaj() ?: return
            // A reply whose cid or sid matches no registered request is ignored through the safe
            // call. A missing required field makes the !! throw.
            when (m.t) {
                "acceptat" -> cautaDupaSid(m.sir("sid"))?.marcheazaAcceptata()
                "cerere-trimisa" ->
                    cautaDupaCid(m.sir("cid"))?.marcheazaTrimisa(m.sir("sid")!!)
                "cerere-esuata" ->
                    cautaDupaCid(m.sir("cid"))?.marcheazaEsuata(m.sir("cod")!!)
                "refuz", "inchis" -> cautaDupaSid(m.sir("sid"))?.marcheazaTerminata(m.sir("motiv")!!)
                "cerere-primita" -> {
                    // An unrecognised rights value falls back to Vizualizare, and an empty reason
                    // becomes null.
                    val cerere = CererePrimita(
                        m.sir("sid")!!, m.sir("de")!!, m.octeti("cheie"), m.sir("nume")!!,
                        DrepturiSesiune.din(m.sir("drepturi")) ?: DrepturiSesiune.Vizualizare,
                        m.octeti("angajament"),
                        m.sir("motiv").orEmpty().ifEmpty { null },
                    )
                    // The volatile listener is read once, so the null check and the call use the
                    // same value.
                    val ascultator = laCerere
                    when {
                        // ID-ul e derivat din cheie
                        !IdInstanta.verificaIdCheie(cerere.deLa, cerere.cheieSolicitant) -> {
                            jurnal.scrie(
                                "cerere ${cerere.sid} respinsa: ID-ul ${cerere.deLa} " +
                                    "nu corespunde cheii",
                            )
                            // A sender whose ID does not match its key is refused even when a
                            // listener is set.
                            c.trimiteText(ReleuV2.refuz(cerere.sid, "eroare"))
                        }
                        // Without a listener, every incoming request is refused with "eroare".
                        ascultator == null -> c.trimiteText(ReleuV2.refuz(cerere.sid, "eroare"))
                        else -> {
                            jurnal.scrie("cerere de acces ${cerere.sid} de la ID ${cerere.deLa} " +
                                "(${cerere.drepturi.text})")
                            // The listener runs on the control loop's coroutine, so a slow
                            // listener delays reading the next relay message.
                            ascultator(cerere)
                        }
                    }
                }
                "bilet" -> c.trimiteText(ReleuV2.refuz(m.sir("sid")!!, "mod-refuzat"))
                "eroare" -> throw EroareProtocol(m.sir("cod") ?: "eroare", "eroare de la releu pe canalul de control")
                else -> throw EroareProtocol("mesaj-releu-invalid", "neasteptat pe control: ${m.t}")
            }
        }
    }

    // ——— gestiunea cererilor solicitant ———————————————————————————————————
    private fun cautaDupaCid(cid: String?) = synchronized(lacat) { cereri.firstOrNull { it.cid == cid } }
    // Both lookups scan the whole list linearly under the lock and return the first match.
    private fun cautaDupaSid(sid: String?) = synchronized(lacat) { cereri.firstOrNull { it.sid == sid } }

    private fun esueazaCererileInAsteptare(cod: String) {
        // The pending requests are copied under the lock and then marked outside it, so the list
        // is never walked while marking.
        val pending = synchronized(lacat) { cereri.filter { it.inAsteptare } }
        for (c in pending) c.marcheazaEsuata(cod)
    }

    internal fun elibereaza(c: CerereSolicitant) {
        // Callers must release finished requests; otherwise the four-entry limit in cere stays
        // reached.
        synchronized(lacat) { cereri.remove(c) }
    }

    // Asks the relay to close a session; if there is no connection, the call does nothing.
    internal fun trimiteInchide(sid: String, motiv: String) {
        val c = synchronized(lacat) { control } ?: return
        try {
            c.trimiteText(ReleuV2.inchide(sid, motiv))
        } catch (e: Exception) {
            jurnal.scrie("inchide $sid: ${e.message}")
        }
    }

    private fun seteazaStare(s: StareInstanta, motiv: String?) {
        // stare is updated before the callback runs, and callback exceptions are only logged, so
        // the reconnect loop keeps going.
        stare = s
        try {
            laStare?.invoke(s, motiv)
        } catch (e: Exception) {
            jurnal.scrie("laStare: ${e.message}")
        }
    }

    // ——— evenimente ——————————————————————————————————————————————————————
    @Volatile var laCerere: ((CererePrimita) -> Unit)? = null
    // Both listeners are invoked from the coroutine running ruleaza, not from the interface
    // thread.
    @Volatile var laStare: ((StareInstanta, String?) -> Unit)? = null
}
