/*
 * Builds the process-wide state once in onCreate: the settings, an identity key that is loaded or
 * newly generated, and the instance bound to the relay. The instance's run loop then starts on an
 * IO scope that lasts as long as the process. Each state change the instance reports is copied
 * into two StateFlows that screens collect: one holds the link state with its reason, the other
 * holds the ID. The key is stored as three base64url JWK fields, so a later start rebuilds the
 * same key pair.
 */
package ro.jalberix.clearviewer.app

import android.app.Application
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ro.jalberix.clearviewer.BuildConfig
import ro.jalberix.clearviewer.protocol.Chei
import ro.jalberix.clearviewer.protocol.CheieIdentitate
import ro.jalberix.clearviewer.protocol.IdentitateMemorie
import ro.jalberix.clearviewer.protocol.JwkP256
import ro.jalberix.clearviewer.protocol.Octeti
import ro.jalberix.clearviewer.sesiune.ConfigReleu
import ro.jalberix.clearviewer.sesiune.InstantaCv
import ro.jalberix.clearviewer.sesiune.SesiuneSolicitant
import ro.jalberix.clearviewer.sesiune.StareInstanta
import java.security.interfaces.ECPrivateKey

/**
 * Aplicația: setările, identitatea telefonului, instanța legată de releu și sesiunea în curs.
 */
class AplicatieCv : Application() {
    lateinit var setari: Setari; private set
    lateinit var identitate: IdentitateMemorie; private set
    lateinit var instanta: InstantaCv; private set
    val versiune: String = BuildConfig.VERSION_NAME
    /**
     * SupervisorJob keeps one failed child, the instance loop included, from cancelling the
     * others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val stare = MutableStateFlow<Pair<StareInstanta, String?>>(StareInstanta.SeConecteaza to null)
    val stareLegatura: StateFlow<Pair<StareInstanta, String?>> = stare
    private val idCurent = MutableStateFlow<String?>(null)
    val id: StateFlow<String?> = idCurent

    /** Sesiunea solicitant în curs; rămâne la recrearea activității. */
    @Volatile var sesiune: SesiuneSolicitant? = null

    override fun onCreate() {
        super.onCreate()
        setari = Setari(this)
        identitate = incarcaIdentitate()
        instanta = InstantaCv(configReleu(), identitate, versiune) { Jurnal.scrie(this, it) }
        // The callback is assigned before the run is launched below, so no state the running
        // instance reports is missed. The ID is copied only on Conectat and is kept after that.
        instanta.laStare = { s, motiv ->
            if (s == StareInstanta.Conectat) idCurent.value = instanta.id
            stare.value = s to motiv
        }
        scope.launch { instanta.ruleaza(scope) }
    }

    /** Cheia de identitate, generată la prima pornire și păstrată ca JWK în preferințele private. */
    private fun incarcaIdentitate(): IdentitateMemorie {
        val sp = getSharedPreferences("identitate", Context.MODE_PRIVATE)
        val x = sp.getString("x", null); val y = sp.getString("y", null); val d = sp.getString("d", null)
        // All three fields must be present; if any one is missing, a new pair replaces whatever
        // partial data is stored.
        if (x != null && y != null && d != null) return IdentitateMemorie(Chei.perecheDinJwk(JwkP256(x, y, d)))
        val noua = IdentitateMemorie(Chei.genereaza())
        val raw = noua.publicaRaw
        // BigInteger.toByteArray can add a sign byte, giving 33 bytes, or return fewer than 32
        // bytes. takeLast drops the sign byte, and the padding below restores leading zeros; for
        // example, a 31-byte value gets one zero in front.
        val s = (noua.pereche.private as ECPrivateKey).s.toByteArray().takeLast(32).toByteArray()
        // The slices assume a 65-byte raw public key: one leading byte, then 32 bytes of x and 32
        // of y. commit writes synchronously, so the key is stored before onCreate goes on.
        sp.edit().putString("x", Octeti.b64u(raw.copyOfRange(1, 33))).putString("y", Octeti.b64u(raw.copyOfRange(33, 65)))
            .putString("d", Octeti.b64u(ByteArray(32 - s.size) + s)).commit()
        return noua
    }

    companion object {
        /** Adresa releului: proprietatea JVM `clearviewer.releu`, altfel cea implicită a [ConfigReleu]. */
        fun configReleu(): ConfigReleu {
            val adresa = System.getProperty("clearviewer.releu") ?: return ConfigReleu()
            return ConfigReleu(adresa = adresa, permiteFaraTls = adresa.startsWith("ws://"))
        }
    }
}

/** Amprenta scurtă a cheii, afișată pe ecranul principal. */
val CheieIdentitate.amprentaScurta: String get() = Chei.amprentaScurta(publicaRaw)
