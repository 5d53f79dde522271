/*
 * Runs one remote-viewing session from the requesting side, from the access request to the end of
 * the session. ruleaza sends a request that carries only a commitment to a fresh key, and waits
 * for the target's consent. It then opens the data connection, checks the target's signed
 * handshake and identity key, and may send a password proof. After that it derives the encrypted
 * channels and loops, decrypting tiles, cursor updates and control messages and passing them to
 * the listener. Every outgoing message goes through one unbounded queue, drained by a single
 * coroutine that encrypts with the sending channel. State changes pass through schimbaStare, which
 * ignores any change once a final state is reached.
 */
package ro.jalberix.clearviewer.sesiune

import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import ro.jalberix.clearviewer.protocol.ActiuneMouse
import ro.jalberix.clearviewer.protocol.ButonMouse
import ro.jalberix.clearviewer.protocol.CanalReleuV2
import ro.jalberix.clearviewer.protocol.CanaleSesiune
import ro.jalberix.clearviewer.protocol.Chei
import ro.jalberix.clearviewer.protocol.Confirmare
import ro.jalberix.clearviewer.protocol.ContextCheiV2
import ro.jalberix.clearviewer.protocol.CursorForma
import ro.jalberix.clearviewer.protocol.CursorPozitie
import ro.jalberix.clearviewer.protocol.DrepturiSesiune
import ro.jalberix.clearviewer.protocol.EroareProtocol
import ro.jalberix.clearviewer.protocol.Expeditor
import ro.jalberix.clearviewer.protocol.HandshakeV2
import ro.jalberix.clearviewer.protocol.IdInstanta
import ro.jalberix.clearviewer.protocol.InfoMonitor
import ro.jalberix.clearviewer.protocol.MesajControl
import ro.jalberix.clearviewer.protocol.MesajInterior
import ro.jalberix.clearviewer.protocol.Mesaje
import ro.jalberix.clearviewer.protocol.Mouse
import ro.jalberix.clearviewer.protocol.ParolaAcces
import ro.jalberix.clearviewer.protocol.Placa
import ro.jalberix.clearviewer.protocol.ReleuV2
import ro.jalberix.clearviewer.protocol.Tasta
import ro.jalberix.clearviewer.protocol.TextAfisat

/**
 * Sesiunea rolului solicitant: cere acces la instanța țintă, verifică handshake-ul ei,
 * deschide canalele criptate și primește imaginea ecranului.
 */
class SesiuneSolicitant(
    internal val instanta: InstantaCv,
    /** ID-ul țintei. */
    val tinta: String,
    private val drepturiCerute: DrepturiSesiune,
    private val numeAfisat: String,
    private val motiv: String?,
    private val ascultator: AscultatorSesiune,
    /** Parola pentru accesul cu parolă al țintei; null = fără parolă. */
    parolaAcces: String? = null,
    /** Amprenta reținută pentru ID; null = necunoscută. */
    private val amprentaRetinuta: (idTinta: String) -> String? = { null },
    /** Întreabă dacă se acceptă cheia țintei, schimbată față de cea reținută. */
    private val confirmaCheieSchimbata: suspend (idTinta: String, amprentaNoua: String, numeTinta: String?) -> Boolean = { _, _, _ -> false },
    private var calitateJpeg: Int = 70,
    private var fpsMaxim: Int = 30,
    private val numeAplicatie: String = "ClearViewer Android",
) {
    // Written only through schimbaStare, under the object's lock; it is volatile so listeners and
    // UI threads can read it without locking.
    @Volatile var stare: StareSesiune = StareSesiune.Nepornita; private set
    @Volatile var mesajStare: String = ""; private set
    // Holds the failure, refusal or protocol code that ended the session, so callers can tell
    // apart outcomes that share a state.
    @Volatile var cod: String? = null; private set
    @Volatile var sid: String? = null; private set
    // Set from the result of HandshakeV2.deschideCanale and also handed to the listener, to be
    // read aloud to the person at the target.
    @Volatile var codVerificare: String? = null; private set
    @Volatile var amprentaTinta: String? = null; private set
    @Volatile var numeTinta: String? = null; private set
    @Volatile var utilizatorTinta: String? = null; private set
    @Volatile var versiuneTinta: String? = null; private set
    // Starts as the requested rights text and is replaced by the "drepturi" and "salut" control
    // messages; an empty value there keeps the previous rights.
    @Volatile var drepturi: String = drepturiCerute.text; private set
    /** True dacă s-a folosit calea de acces cu parolă. */
    @Volatile var caleParola: Boolean = false; private set
    // Replaced as a whole by each "monitoare" control message; monitorActiv also changes locally
    // in alegeMonitor.
    @Volatile var monitoare: List<InfoMonitor> = emptyList(); private set
    @Volatile var monitorActiv: Int = 0; private set
    // Stays -1 until the first pong passes the checks in proceseazaControl.
    @Volatile var latentaMs: Int = -1; private set

    // Becomes true once the data connection is open; from then on the control-channel close
    // callback does nothing, and curata/deconecteaza no longer retract the request.
    @Volatile private var canalDate = false

    // These three are filled in by ruleazaIntern as the session advances and are released by
    // curata.
    private var canale: CanaleSesiune? = null
    private var cerere: CerereSolicitant? = null
    private var date: ConexiuneCv? = null

    // Increments with every ping; the value sent is masked to 31 bits, so it never goes negative
    // even after overflow.
    private var idPing = 0L
    // Cleared as soon as the password path is chosen or skipped, so the plain password is kept no
    // longer than needed.
    private var parola: String? = parolaAcces
    // Holds the sender loop, the ping loop and the delayed closes; ruleazaIntern itself runs in
    // the caller's coroutine, not in this scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // With unlimited capacity, trySend fails only after close; from then on messages are dropped
    // silently.
    private val deTrimis = Channel<ByteArray>(Channel.UNLIMITED)
    // -1 means no frame is in progress; otherwise it is the time the first tile of the current
    // frame arrived.
    private var inceputCadru = -1L
    /** După „stop” de la țintă mesajele din coadă nu mai sunt trimise. */
    @Volatile private var trimitereOprita = false

    // Computed from the constructor argument, so it stays true after parola is nulled.
    val cuParola: Boolean = !parolaAcces.isNullOrEmpty()

    /**
     * Pornește sesiunea de solicitant. Se blochează până se încheie (închidere,
     * refuz, timeout, eroare), apoi curăță singur cererea și canalele.
     */
    suspend fun ruleaza() {
        // The finally block makes curata run on a normal return, an error and cancellation alike.
        try { ruleazaIntern() } finally { curata() }
    }

    // The check and the write happen under the lock, so a final state is never overwritten. The
    // listener is called outside the lock and is not called when the change is ignored.
    private fun schimbaStare(stare: StareSesiune, mesaj: String) {
        synchronized(this) {
            if (this.stare.finala) return
            this.stare = stare
            this.mesajStare = mesaj
        }
        ascultator.stare(stare, mesaj)
    }

    private suspend fun ruleazaIntern() {
        // Perechea efemeră a conexiunii; cererea conține doar angajamentul cheii publice.
        val kp = Chei.genereaza()
        val publicaRaw = Chei.rawDinPublica(kp.public)
        try {
            schimbaStare(StareSesiune.ConectareReleu, "Se trimite cererea de conectare…")
            // Only the commitment is sent now; the key itself is revealed after the target's
            // handshake has been verified.
            val angajament = HandshakeV2.angajament(publicaRaw)
            val cerere = instanta.cere(tinta, drepturiCerute, numeAfisat, motiv, angajament, cuParola)
            this.cerere = cerere
            // A non-null codEsec means the request failed at once; its code is kept and mapped to
            // text through textCerereEsuata.
            cerere.codEsec?.let { esec ->
                cod = esec
                schimbaStare(StareSesiune.Eroare, textCerereEsuata(esec))
                return
            }

            // Acts only before the data channel exists, because after that closures are reported
            // by the data connection. "retea" maps to a lost connection, anything else to closed.
            cerere.laInchisPeControl = { m: String? ->
                if (!canalDate) {
                    schimbaStare(
                        if (m == "retea") StareSesiune.ConexiunePierduta else StareSesiune.Inchisa,
                        textInchidere(m))
                    scope.cancel()
                }
            }

            schimbaStare(StareSesiune.AsteptareAccept,
                if (cuParola) "Se verifică accesul cu parolă…"
                else "Se așteaptă acordul persoanei de la calculator… (60 s)")
            // Suspends until the target answers or the request ends. The motive then decides
            // between refusal, timeout, lost connection and plain close.
            val acord = cerere.asteaptaAcord()
            if (!acord.acceptat) {
                cod = acord.motiv
                when {
                    // Only the motives listed in ReleuV2.MOTIVE_REFUZ count as a refusal; among
                    // them, "timeout" gets its own state.
                    acord.motiv in ReleuV2.MOTIVE_REFUZ -> schimbaStare(
                        if (acord.motiv == "timeout") StareSesiune.Timeout else StareSesiune.Refuzata,
                        textRefuz(acord.motiv))
                    acord.motiv == "retea" || acord.motiv == "fara-legatura" -> schimbaStare(
                        StareSesiune.ConexiunePierduta,
                        "Telefonul a pierdut legătura cu serverul (rețeaua s-a întrerupt sau aplicația "
                            + "a fost oprită în fundal). Încercați din nou.")
                    else -> schimbaStare(StareSesiune.Inchisa, textInchidere(acord.motiv))
                }
                return
            }

            schimbaStare(StareSesiune.ConectareReleu, "Acceptat. Se deschide legătura criptată…")
            // A sid is required after acceptance. If it is missing, checkNotNull throws
            // IllegalStateException, which the generic catch turns into an unexpected-error state.
            val s = checkNotNull(cerere.sid)
            sid = s
            // If the connection is not open within 15 s, TimeoutCancellationException ends up in
            // the "server not responding" branch below.
            val cv = withTimeout(15_000) { DeschideConexiune(this@SesiuneSolicitant, s)() }
            date = cv
            canalDate = true

            // Primul mesaj de pe canalul de date trebuie să fie handshake-ul semnat al țintei.
            val releu = withTimeout(75_000) {
                val primit = cv.primeste() ?: return@withTimeout null
                ReleuV2.parseaza(checkNotNull(primit.text), CanalReleuV2.ReleuSpreInstanta)
            } ?: throw ConexiuneInchisa("releul a inchis conexiunea")
            // The relay may close or report an error before any handshake arrives; both end the
            // session without further checks.
            when (releu.t) {
                "inchis" -> { inchisDeReleu(releu.sir("motiv")); return }
                "eroare" -> { schimbaStare(StareSesiune.Eroare, "Eroare de la server: ${releu.sir("cod")}"); return }
            }
            // The handshake must carry the same sid as the accepted request, otherwise it is
            // treated as an invalid relay message.
            if (releu.t != "handshake" || releu.sir("sid") != s)
                throw EroareProtocol("mesaj-releu-invalid", "astept handshake, am primit ${releu.t}")
            val cheieIdentitateTinta = releu.octeti("cheieIdentitate")
            val cheieEfemeraTinta = releu.octeti("cheieEfemera")
            val id = instanta.id ?: throw EroareProtocol("id-invalid", "instanta fara ID")
            val cheieIdentitateNoastra = instanta.identitate.publicaRaw
            // Two checks in order: the target ID must match its identity key, then the signature
            // must bind sid, both IDs, our key and our commitment. Any protocol error here is
            // treated as an insecure connection.
            try {
                if (!IdInstanta.verificaIdCheie(tinta, cheieIdentitateTinta))
                    throw EroareProtocol("id-cheie")
                HandshakeV2.verificaTinta(s, id, tinta, cheieIdentitateNoastra, angajament,
                    cheieEfemeraTinta, cheieIdentitateTinta, releu.octeti("semnatura"))
            } catch (e: EroareProtocol) {
                cod = e.cod
                schimbaStare(StareSesiune.ConexiuneNesigura, TEXT_NESIGUR)
                trimiteInchideReleu("protocol")
                return
            }
            // The name is cleaned for display; an empty result becomes null.
            numeTinta = TextAfisat.curata(releu.sir("nume")).ifEmpty { null }
            val amprenta = Chei.amprenta(cheieIdentitateTinta)
            amprentaTinta = amprenta

            // Dovada parolei pleacă doar dacă cheia țintei este cea reținută (sau prima dată).
            var dovadaVie: ByteArray? = null
            // parametriParola is the password parameter set offered by the target in its
            // handshake. The proof path is taken only when we have a password and the target
            // offered parameters.
            val parametriParola = ReleuV2.parametriParola(releu)
            if (cuParola && parametriParola != null) {
                // Example: retained "A", received "B" gives false, so the password is dropped and
                // the session closes without sending any proof. A null retained value lets it
                // through.
                if (!poateTrimiteDovada(amprentaRetinuta(tinta), amprenta)) {
                    parola = null
                    cod = "cheie-schimbata"
                    schimbaStare(StareSesiune.ConexiuneNesigura, TEXT_CHEIE_SCHIMBATA_PAROLA)
                    trimiteInchideReleu("tehnician")
                    return
                }
                caleParola = true
                // The password is copied once and the field cleared before key derivation, which
                // runs on Dispatchers.Default.
                val copieParola = checkNotNull(parola); parola = null
                val cheie = withContext(Dispatchers.Default) {
                    CheieParolaSesiune(copieParola, parametriParola)() }
                // The derived key is zero-filled in finally, whether building the proof succeeds
                // or throws.
                dovadaVie = try {
                    ParolaAcces.dovada(cheie, ParolaAcces.mesaj(
                        s, id, tinta, cheieIdentitateNoastra,
                        cheieIdentitateTinta, publicaRaw, cheieEfemeraTinta))
                } finally { cheie.fill(0) }
            } else {
                // Without the password path, the listener is told that consent is being asked. A
                // changed key is accepted only if confirmaCheieSchimbata says so, and the default
                // callback refuses.
                parola = null
                if (cuParola) ascultator.informare(TEXT_FARA_CALE_PAROLA)
                val retinuta = amprentaRetinuta(tinta)
                if (retinuta != null && retinuta != amprenta) {
                    val acceptata = confirmaCheieSchimbata(tinta, amprenta, numeTinta)
                    if (!acceptata) {
                        schimbaStare(StareSesiune.Inchisa,
                            "Conectare anulată: cheia calculatorului s-a schimbat de la ultima conectare.")
                        trimiteInchideReleu("tehnician")
                        return
                    }
                }
            }
            // Signs the requester's reveal and sends it with the raw public key, which opens the
            // commitment sent earlier in the request.
            val dezvaluire = HandshakeV2.semneazaSolicitant(s, id, tinta,
                cheieIdentitateTinta, cheieEfemeraTinta, publicaRaw, instanta.identitate)
            cv.trimiteText(ReleuV2.dezvaluire(s, publicaRaw, dezvaluire))
            // Derives the encrypted channels from our ephemeral private key and the target's
            // ephemeral key. It also returns the verification code shown to both sides.
            val (k, cod) = HandshakeV2.deschideCanale(
                kp.private, ContextCheiV2(s, id, tinta, publicaRaw, cheieEfemeraTinta), true)
            canale = k
            codVerificare = cod
            ascultator.codVerificare(cod)
            // The hello (with any proof), credits and quality messages are only queued here. They
            // go out in that order once bucle starts the sender coroutine.
            pornesteDupaHandshake(dovadaVie)
            schimbaStare(StareSesiune.Conectata,
                if (caleParola) "Se verifică parola…"
                else TEXT_ASTEPTARE_COD)

            bucle(cv, k)
        } catch (e: TimeoutCancellationException) {
            schimbaStare(StareSesiune.Eroare, "Serverul nu răspunde (timp depășit).")
            trimiteInchideReleu("retea")
        } catch (e: CancellationException) {
            schimbaStare(StareSesiune.Inchisa, "Cerere anulată.")
            throw e
        } catch (e: EroareProtocol) {
            // These three codes mean the identity or signature checks failed and are reported as
            // insecure. Other codes, such as an unexpected relay message in bucle, are shown as a
            // protocol error.
            when (e.cod) {
                "angajament", "id-cheie", "handshake-semnatura" -> {
                    cod = e.cod
                    schimbaStare(StareSesiune.ConexiuneNesigura, TEXT_NESIGUR)
                }
                else -> schimbaStare(StareSesiune.Eroare, "Eroare de protocol: ${e.message}")
            }
            trimiteInchideReleu("protocol")
        } catch (e: IOException) {
            // Only ConexiuneInchisa carries an HTTP code; 429 and 503 get specific texts, and
            // every other I/O failure shows its message.
            val m = when ((e as? ConexiuneInchisa)?.codHttp) {
                429 -> "Serverul a refuzat conexiunea: prea multe încercări de pe această adresă." +
                    " Așteptați câteva minute."
                503 -> "Serverul nu primește conexiuni acum."
                else -> "Conexiunea s-a pierdut: ${e.message}"
            }
            schimbaStare(StareSesiune.ConexiunePierduta, m)
        } catch (e: Exception) {
            schimbaStare(StareSesiune.Eroare,
                "Eroare neașteptată: ${e.javaClass.simpleName}: ${e.message}")
            trimiteInchideReleu("protocol")
        }
    }

    // Maps the relay's close motive: "utilizator" means the client closed it, "retea" a lost link,
    // anything else a plain close.
    private fun inchisDeReleu(motiv: String?) {
        schimbaStare(
            when (motiv) {
                "utilizator" -> StareSesiune.InchisaDeClient
                "retea" -> StareSesiune.ConexiunePierduta
                else -> StareSesiune.Inchisa
            }, textInchidere(motiv))
    }

    // Queues the opening control messages, then starts pings 1 s later and every 2 s after that.
    // Each ping carries our own clock time, which the pong echoes back for the latency
    // measurement.
    private fun pornesteDupaHandshake(dovada: ByteArray?) {
        trimite(Mesaje.controlSalutSolicitant(numeAplicatie, dovada))
        trimite(Mesaje.controlCredite(Mesaje.CREDITE_IMPLICITE))
        trimite(Mesaje.controlCalitate(calitateJpeg, fpsMaxim))
        // Ping periodic pentru măsurarea latenței.
        scope.launch {
            delay(1000)
            while (true) {
                trimite(Mesaje.controlPing(idPing++ and 0x7fffffffL, System.currentTimeMillis()))
                delay(2000)
            }
        }
    }

    @Throws(EroareProtocol::class)
    private suspend fun bucle(cv: ConexiuneCv, k: CanaleSesiune) {
        // A single sender keeps queue order. After a "stop", messages are taken off the queue and
        // discarded. The first send failure ends the sender, and later messages stay unsent.
        val trimitere = scope.launch {
            for (m in deTrimis) {
                if (!trimitereOprita) {
                    try {
                        cv.trimiteCriptat(k.trimitere, m)
                    } catch (_: Exception) {
                        return@launch
                    }
                }
            }
        }
        try {
            // A null receive ends the loop; it is reported as a lost connection only if no final
            // state was already set, for example by "stop".
            while (true) {
                val primit = cv.primeste()
                if (primit == null) {
                    if (!stare.finala) schimbaStare(StareSesiune.ConexiunePierduta, "Serverul a închis conexiunea.")
                    return
                }
                val text = primit.text
                // On the data channel, text frames may only be relay close or error notices; any
                // other type throws EroareProtocol.
                if (text != null) {
                    val releu = ReleuV2.parseaza(text, CanalReleuV2.ReleuSpreInstanta)
                    when (releu.t) {
                        "inchis" -> { inchisDeReleu(releu.sir("motiv")); return }
                        "eroare" -> {
                            schimbaStare(
                                if (releu.sir("cod") == "timeout") StareSesiune.Timeout else StareSesiune.Eroare,
                                "Eroare de la server: ${releu.sir("cod")}")
                            return
                        }
                        else -> throw EroareProtocol("mesaj-releu-invalid",
                            "neasteptat pe canalul de date: ${releu.t}")
                    }
                }
                // Binary frames are decrypted with the receiving channel and decoded as coming
                // from the target; a frame with neither text nor binary fails checkNotNull.
                val clar = k.primire.decripteaza(checkNotNull(primit.binar))
                if (!proceseaza(Mesaje.decodeaza(clar, Expeditor.Tinta))) return
            }
        } finally {
            // Closing the queue makes later trimite calls drop their messages; the sender is then
            // cancelled.
            deTrimis.close()
            trimitere.cancel()
        }
    }

    private fun proceseaza(m: MesajInterior): Boolean {
        when (m) {
            is Placa -> {
                // Timing runs from the first tile to the end-of-frame tile. Tiles from other
                // monitors or in another format still count toward the frame but are not
                // forwarded. Example: first tile at 1000 ms and end at 1040 ms gives an ack of 40;
                // 70000 ms is capped to 65535.
                if (inceputCadru < 0L) inceputCadru = System.currentTimeMillis()
                if (m.ecran == monitorActiv && m.format == Mesaje.FORMAT_JPEG) ascultator.placa(m)
                if (m.sfarsitCadru) {
                    val durata = System.currentTimeMillis() - inceputCadru
                    inceputCadru = -1L
                    ascultator.cadruComplet()
                    trimite(Mesaje.codeazaConfirmare(Confirmare(m.cadru, durata.coerceAtMost(65535L).toInt())))
                }
            }
            is CursorPozitie -> if (m.ecran == monitorActiv) ascultator.cursor(m)
            is CursorForma -> ascultator.formaCursor(m)
            is MesajControl -> return proceseazaControl(m)
            else -> {}
        }
        return true
    }

    private fun proceseazaControl(c: MesajControl): Boolean {
        when (c.t) {
            "monitoare" -> {
                // The target reports both the list and which monitor it is sending; both replace
                // the local values.
                monitoare = Mesaje.monitoare(c)
                monitorActiv = c.intreg("activ").toInt()
                ascultator.monitoare(monitoare, monitorActiv)
            }
            "clipboard" -> ascultator.clipboard(c.sir("text"))
            "eroare" -> when (c.sir("cod")) {
                "parola-gresita" -> schimbaStare(StareSesiune.Refuzata, TEXT_PAROLA_GRESITA)
                "parola-blocata" -> schimbaStare(StareSesiune.Refuzata, TEXT_PAROLA_BLOCATA)
                else -> ascultator.informare("Calculatorul a raportat: ${c.sir("cod")} ${c.sir("mesaj")}".trim())
            }
            "drepturi" -> {
                drepturi = c.sir("drepturi").ifEmpty { drepturi }
                ascultator.drepturi(drepturi)
                ascultator.informare(if (drepturi == "control")
                    "Persoana de la calculator a permis controlul." else "Sesiunea a trecut pe doar vizualizare.")
            }
            "ping" -> trimite(Mesaje.controlPong(c.intreg("id"), c.intreg("la")))
            "pong" -> {
                // The pong echoes our send time. Values in the future or 120 s and older are
                // ignored. Example: sent at 1000, pong at 1085, so latency is 85 ms.
                val la = c.intreg("la")
                val acum = System.currentTimeMillis()
                if (la <= acum) {
                    val durata = acum - la
                    if (durata < 120_000L) latentaMs = durata.toInt()
                }
            }
            "stop" -> {
                // An empty motive counts as "utilizator". Sending stops at once, and the data
                // connection is abandoned after 5 s if it is still there.
                val motivStop = c.sir("motiv").ifEmpty { "utilizator" }
                schimbaStare(
                    if (motivStop == "utilizator") StareSesiune.InchisaDeClient else StareSesiune.Inchisa,
                    textInchidere(motivStop))
                trimitereOprita = true
                scope.launch {
                    delay(5000)
                    date?.abandoneaza()
                }
            }
            "salut" -> {
                // Sets Conectata again to update the message with the target's user name. Empty
                // rights keep the current ones.
                utilizatorTinta = c.sir("utilizatorWindows")
                versiuneTinta = c.sir("versiuneAgent")
                drepturi = c.sir("drepturi").ifEmpty { drepturi }
                ascultator.drepturi(drepturi)
                schimbaStare(StareSesiune.Conectata,
                    if (!utilizatorTinta.isNullOrEmpty()) "Conectat ($utilizatorTinta)." else "Conectat.")
            }
            "desktop" -> ascultator.informare(when (c.sir("tip")) {
                "winlogon" -> "Pe calculator este deschisă o fereastră de administrator (UAC) sau ecranul de logare."
                "blocat" -> "Ecranul calculatorului este blocat."
                else -> "Desktopul utilizatorului."
            })
            else -> {}
        }
        return true
    }

    // trySend's result is ignored: once the queue is closed, the message is lost without an error.
    private fun trimite(m: ByteArray) { deTrimis.trySend(m) }

    // Input is sent only in the connected state and only with "control" rights.
    private val poateControla: Boolean get() = stare == StareSesiune.Conectata && drepturi == "control"

    // Coordinates are clamped to 0..65535 and the wheel delta to ±32767, and they are tied to the
    // current active monitor.
    fun trimiteMouse(actiune: ActiuneMouse, buton: ButonMouse, x: Int, y: Int, delta: Int = 0) {
        if (!poateControla) return
        trimite(Mesaje.codeazaMouse(Mouse(
            monitorActiv, actiune, buton,
            x = x.coerceIn(0, 65535), y = y.coerceIn(0, 65535),
            delta = delta.coerceIn(-32767, 32767))))
    }

    fun trimiteTasta(apasata: Boolean, scancode: Int) {
        if (!poateControla) return
        trimite(Mesaje.codeazaTasta(Tasta(apasata, scancode)))
    }

    // codePointAt and charCount keep surrogate pairs together, and each code point's UTF-8 size is
    // counted. Example: with 4095 bytes in the chunk, a 3-byte character exceeds the limit, so the
    // chunk is sent first and the character starts the next one.
    fun trimiteText(text: String) {
        if (!poateControla || text.isEmpty()) return
        // Textul pleacă în bucăți de cel mult 4096 de octeți UTF-8, fără a tăia caracterele.
        var bucata = StringBuilder(); var octetiBucata = 0; var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i); val l = String(Character.toChars(cp)).toByteArray().size
            if (octetiBucata + l > Mesaje.TEXT_UNICODE_MAXIM) { trimite(Mesaje.codeazaText(bucata.toString()))
                bucata = StringBuilder(); octetiBucata = 0 }
            bucata.appendCodePoint(cp); octetiBucata += l; i += Character.charCount(cp)
        }
        if (bucata.isNotEmpty()) trimite(Mesaje.codeazaText(bucata.toString()))
    }

    fun trimiteClipboard(text: String) {
        // Truncated to 60000 UTF-16 characters, not bytes.
        if (poateControla) trimite(Mesaje.controlClipboard(text.take(60_000)))
    }

    fun ctrlAltDel() { if (poateControla) trimite(Mesaje.controlCtrlAltDel()) }

    // Not gated by poateControla; the local active monitor changes before the target confirms with
    // a "monitoare" message.
    fun alegeMonitor(ecran: Int) {
        monitorActiv = ecran
        trimite(Mesaje.controlMonitor(ecran))
    }

    fun reimprospateaza() = trimite(Mesaje.controlReimprospatare())

    // Stored as well as sent, so values set before the handshake are the ones
    // pornesteDupaHandshake sends. Example: jpeg 5 becomes 10, fps 90 becomes 60.
    fun schimbaCalitate(jpeg: Int, fps: Int) {
        calitateJpeg = jpeg.coerceIn(10, 95)
        fpsMaxim = fps.coerceIn(1, 60)
        trimite(Mesaje.controlCalitate(calitateJpeg, fpsMaxim))
    }

    // aveaSesiune is read before schimbaStare changes the state. The 300 ms delay gives the queued
    // close message time to leave before the relay close and the connection close; without a data
    // channel, the request is retracted instead.
    fun deconecteaza() {
        val aveaSesiune = canale != null && !stare.finala
        schimbaStare(StareSesiune.Inchisa, textInchidere("tehnician"))
        if (aveaSesiune) trimite(Mesaje.controlInchideSolicitant())
        scope.launch {
            delay(300)
            trimiteInchideReleu("tehnician")
            date?.inchide()
            if (!canalDate) cerere?.retrage("tehnician")
        }
    }

    // Does nothing before a sid exists; send errors are swallowed because this only runs while the
    // session is ending.
    private fun trimiteInchideReleu(motiv: String) {
        val s = sid ?: return
        try { date?.trimiteText(ReleuV2.inchide(s, motiv)) } catch (_: Exception) {}
    }

    // The request is retracted only if no data channel was opened and no consent was received.
    // After that, everything is released and closed, and the queue and scope are shut so no
    // background work is left.
    private fun curata() {
        if (!canalDate && cerere?.acordPrimit == false) cerere?.retrage("tehnician")
        cerere?.elibereaza()
        date?.inchide(); canale?.inchide(); deTrimis.close(); scope.cancel()
    }

    // User-facing texts and mappings from server and target codes; unknown codes fall back to a
    // generic text.
    companion object {
        const val TEXT_PAROLA_GRESITA = "Parolă greșită."
        const val TEXT_PAROLA_BLOCATA =
            "Accesul cu parolă este blocat temporar pe acel calculator (prea multe parole greșite" +
                " sau oprit de persoana de acolo)."
        const val TEXT_FARA_CALE_PAROLA =
            "Calculatorul nu are acces cu parolă (sau e blocat): se cere acordul persoanei de acolo."
        const val TEXT_CHEIE_SCHIMBATA_PAROLA =
            "Cheia calculatorului nu mai este cea cunoscută. Parola nu a fost trimisă;" +
                " conectați-vă o dată cu acordul persoanei de acolo."
        const val TEXT_NESIGUR = "Conexiunea nu este sigură și a fost oprită."
        const val TEXT_ASTEPTARE_COD =
            "Citiți codul de verificare persoanei de la calculator. Imaginea apare după ce" +
                " confirmă că este același cod."

        /** Textul stării după o cerere eșuată. */
        fun textCerereEsuata(cod: String?): String = when (cod) {
            "id-invalid" -> "ID-ul trebuie să aibă 9 cifre."
            "tinta-proprie" -> "Acesta este ID-ul acestui telefon."
            "ocupat" -> "Calculatorul este deja într-o sesiune sau are o cerere în curs."
            "indisponibil" -> "Calculatorul cu acest ID nu este pornit sau ID-ul nu există."
            "prea-multe" -> "Aveți deja prea multe conectări deschise."
            "limita" -> "Prea multe încercări. Încercați din nou peste câteva minute."
            "fara-legatura" -> "Nu există legătură cu serverul. Se reîncearcă automat;" +
                " încercați din nou peste câteva secunde."
            "timeout" -> "Serverul nu a răspuns la timp. Încercați din nou."
            else -> "Cererea nu a putut fi trimisă."
        }

        /** Textul stării după un refuz al calculatorului țintă. */
        fun textRefuz(motiv: String?): String = when (motiv) {
            "absent" -> "Nu este nimeni la calculator (ecran blocat)."
            "utilizator" -> "Persoana de la calculator a refuzat conectarea."
            "ocupat" -> "Calculatorul este deja într-o sesiune sau are o cerere în curs."
            "timeout" -> "Nu a răspuns nimeni în 60 de secunde."
            else -> "Calculatorul a refuzat conectarea (eroare)."
        }

        /** Textul stării după închiderea sesiunii. */
        fun textInchidere(motiv: String?): String = when (motiv) {
            "tehnician" -> "Sesiune închisă."
            "utilizator" -> "Persoana de la calculator a oprit sesiunea (Oprește)."
            "inactivitate" -> "Sesiune închisă după 15 minute de inactivitate."
            "durata-maxima" -> "Sesiune închisă: durata maximă (8 ore)."
            "revocare" -> "Sesiunea a fost închisă de administrator."
            "retea" -> "Legătura s-a pierdut."
            "protocol" -> "Sesiune oprită: eroare de protocol."
            else -> "Sesiune închisă."
        }

        /**
         * Dovada parolei poate pleca doar dacă nu există o amprentă reținută
         * sau dacă aceasta coincide cu cea primită.
         */
        fun poateTrimiteDovada(retinuta: String?, primita: String): Boolean =
            retinuta == null || retinuta == primita
    }
}
