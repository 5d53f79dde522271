package ro.jalberix.clearviewer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ro.jalberix.clearviewer.protocol.Chei
import ro.jalberix.clearviewer.protocol.DrepturiSesiune
import ro.jalberix.clearviewer.protocol.IdInstanta
import ro.jalberix.clearviewer.protocol.IdentitateMemorie
import ro.jalberix.clearviewer.sesiune.AscultatorSesiune
import ro.jalberix.clearviewer.sesiune.ConfigReleu
import ro.jalberix.clearviewer.sesiune.InstantaCv
import ro.jalberix.clearviewer.sesiune.SesiuneSolicitant
import ro.jalberix.clearviewer.sesiune.StareInstanta
import ro.jalberix.clearviewer.sesiune.StareSesiune
import standin.ReleuStandin

/** Clientul releului (ConexiuneCv, ReleuV2, InstantaCv, SesiuneSolicitant) față de stand-in-uri. */
class ReleuTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Synchronized because the laStare callbacks append to it from IO coroutines while the test
     * thread scans it.
     */
    private val stari = java.util.Collections.synchronizedList(ArrayList<Pair<StareInstanta, String?>>())

    @After fun opreste() = scope.cancel()

    private fun telefon(config: ConfigReleu = Mediu.config, porneste: Boolean = true): InstantaCv {
        val i = InstantaCv(config, IdentitateMemorie(Chei.genereaza()), "test")
        i.laStare = { s, m -> stari.add(s to m) }
        // When started, the helper blocks until the instance is connected, so callers can send
        // requests right away.
        if (porneste) { scope.launch { i.ruleaza(scope) }; Mediu.asteapta { i.conectat } }
        return i
    }

    private fun sesiune(i: InstantaCv, tinta: String, ascultator: AscultatorSesiune = object : AscultatorSesiune {}): SesiuneSolicitant {
        val s = SesiuneSolicitant(i, tinta, DrepturiSesiune.Control, "Telefon", null, ascultator)
        scope.launch { s.ruleaza() }
        return s
    }

    @Test fun instantaPrimesteIdDinCheieSiRevineDupaReleu() {
        val port = java.net.ServerSocket(0).use { it.localPort }
        var releu = ReleuStandin().porneste(port)
        val i = telefon(ConfigReleu(adresa = releu.url, permiteFaraTls = true))
        assertTrue(IdInstanta.verificaIdCheie(i.id, i.identitate.publicaRaw))
        releu.opreste()
        Mediu.asteapta { i.stare == StareInstanta.Deconectat }
        releu = ReleuStandin().porneste(port)
        // Reconnecting gets 15 s, and the second relay is stopped even if the wait fails.
        try { Mediu.asteapta(15_000) { i.conectat } } finally { releu.opreste() }
    }

    @Test fun cerereaEsuataSauFaraRaspunsAreTextulEi() {
        val i = telefon()
        val necunoscut = runBlocking { i.cere("123456789", DrepturiSesiune.Control, "T", null, ByteArray(32)) }
        assertEquals("indisponibil", necunoscut.codEsec)
        // This instance is never run, so its session has no connection and ends with the
        // fara-legatura failure text.
        val faraReleu = sesiune(telefon(porneste = false), "123456789")
        // The computer delays acceptance by 60 s, so the request times out first and shows the
        // 60-second message.
        val faraRaspuns = sesiune(i, Mediu.calculator(acceptaDupaMs = 60_000).id!!)
        Mediu.asteapta { faraReleu.stare.finala && faraRaspuns.stare.finala }
        assertEquals(SesiuneSolicitant.textCerereEsuata("fara-legatura"), faraReleu.mesajStare)
        assertEquals(StareSesiune.Timeout to "Nu a răspuns nimeni în 60 de secunde.", faraRaspuns.stare to faraRaspuns.mesajStare)
    }

    @Test fun releulCareRefuzaSemnaturaSauConexiuneaDaStareaEi() {
        val altNume = ReleuStandin(nume = "alt-releu").porneste()
        try {
            telefon(ConfigReleu(adresa = altNume.url, permiteFaraTls = true), porneste = false).also { scope.launch { it.ruleaza(scope) } }
            // A relay with a different name makes the instance report Deconectat with a message
            // containing semnatura-invalida.
            Mediu.asteapta { stari.any { it.first == StareInstanta.Deconectat && it.second!!.contains("semnatura-invalida") } }
        } finally { altNume.opreste() }

        val releu = ReleuStandin().porneste()
        try {
            val config = ConfigReleu(adresa = releu.url, permiteFaraTls = true)
            val calculator = standin.CalculatorStandin(config).porneste()
            Mediu.asteapta { calculator.id != null }
            val s = sesiune(telefon(config), calculator.id!!, object : AscultatorSesiune {
                // Once the session reports acceptance, the relay starts answering with code 429.
                // The session must then end as ConexiunePierduta with the too-many-attempts text.
                override fun stare(stare: StareSesiune, mesaj: String) { if (mesaj.startsWith("Acceptat")) releu.codRefuz = 429 }
            })
            Mediu.asteapta { s.stare.finala }
            assertEquals(StareSesiune.ConexiunePierduta, s.stare)
            assertTrue(s.mesajStare, s.mesajStare.startsWith("Serverul a refuzat conexiunea: prea multe încercări"))
            calculator.opreste()
        } finally { releu.opreste() }
    }
}
