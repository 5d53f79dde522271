package ro.jalberix.clearviewer.sesiune

import kotlinx.coroutines.CompletableDeferred

/**
 * O cerere trimisă de solicitant: ține [sid]-ul primit, codul de eșec și
 * rezultatul acordului, până la acceptare, terminare sau eliberare.
 */
class CerereSolicitant internal constructor(
    private val instanta: InstantaCv,
    /** ID-ul cererii. */
    val cid: String,
    /** ID-ul țintei cererii. */
    val tinta: String,
) {
    /** ID-ul sesiunii, setat când cererea a fost trimisă. */
    @Volatile
    var sid: String? = null
        internal set

    /** Codul de eroare cu care a eșuat cererea (primul primit). */
    @Volatile
    var codEsec: String? = null
        internal set

    /** true după ce cererea a fost acceptată. */
    @Volatile
    var acceptata: Boolean = false
        private set

    @Volatile
    private var eliberata: Boolean = false

    /**
     * Apelat cu motivul închiderii când o cerere deja acceptată se termină.
     */
    @Volatile
    var laInchisPeControl: ((motiv: String?) -> Unit)? = null

    /** Completat de `marcheazaTrimisa` (cu sid) sau cu null la eșec/eliberare. */
    private val trimisa = CompletableDeferred<String?>()

    /** Completat la acceptare, eșec, terminare sau eliberare. */
    private val acord = CompletableDeferred<RezultatAcord>()

    /** Cererea nu a fost încă acceptată, rezolvată sau eliberată. */
    internal val inAsteptare: Boolean get() = !acceptata && !acord.isCompleted && !eliberata

    /** Așteaptă trimiterea; null dacă cererea a eșuat sau a fost eliberată. */
    internal suspend fun asteaptaTrimisa(): String? = trimisa.await()

    /** Așteaptă rezultatul acordului. */
    suspend fun asteaptaAcord(): RezultatAcord = acord.await()

    /** true dacă rezultatul acordului e deja cunoscut. */
    val acordPrimit: Boolean get() = acord.isCompleted

    internal fun marcheazaTrimisa(s: String) {
        sid = s
        trimisa.complete(s)
    }

    internal fun marcheazaEsuata(cod: String) {
        // Only the first failure code is kept; later failures leave codEsec unchanged.
        if (codEsec == null) codEsec = cod
        trimisa.complete(null)
        // complete does nothing on an already completed deferred, so a failure after acceptance or
        // release does not change the result.
        acord.complete(RezultatAcord(acceptat = false, motiv = cod))
    }

    internal fun marcheazaAcceptata() {
        acceptata = true
        acord.complete(RezultatAcord(acceptat = true, motiv = "acceptat"))
    }

    /**
     * Dacă acordul nu era încă dat, cererea se încheie ca refuzată cu [motiv];
     * altfel, dacă fusese acceptată, se anunță închiderea prin [laInchisPeControl].
     */
    internal fun marcheazaTerminata(motiv: String) {
        // complete returns true only when this call settles the agreement, and in that case no
        // close callback is made.
        if (acord.complete(RezultatAcord(acceptat = false, motiv = motiv))) return
        // The close callback runs only for an accepted request; a refused or released one just
        // ends.
        if (acceptata) laInchisPeControl?.invoke(motiv)
    }

    /** Cere închiderea sesiunii; fără `sid` nu face nimic. */
    fun retrage(motiv: String = "tehnician") {
        // There is no sid before marcheazaTrimisa, so nothing is sent.
        val sid = this.sid ?: return
        instanta.trimiteInchide(sid, motiv)
    }

    /** Eliberează cererea o singură dată și o scoate din instanță. */
    fun elibereaza() {
        // A repeated call returns here, so removal from the instance happens only once.
        if (eliberata) return
        eliberata = true
        // This unblocks anyone waiting on the send with null, and anyone waiting on the agreement
        // with a refusal, unless either was already settled.
        trimisa.complete(null)
        acord.complete(RezultatAcord(acceptat = false, motiv = "tehnician"))
        instanta.elibereaza(this)
    }
}
