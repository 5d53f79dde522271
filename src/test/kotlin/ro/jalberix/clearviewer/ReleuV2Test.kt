/*
 * Tests ReleuV2 message parsing. Messages built by its constructors must read back on the
 * instance-to-relay direction, and each direction accepts only its own message types. Any missing,
 * extra, mistyped or explicitly null field makes parseaza throw EroareProtocol with code
 * mesaj-releu-invalid. The tests also check the optional password parameters in a handshake, and
 * that closed session channels refuse both to encrypt and to decrypt.
 */
package ro.jalberix.clearviewer

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import ro.jalberix.clearviewer.protocol.CanalPrimire
import ro.jalberix.clearviewer.protocol.CanalReleuV2
import ro.jalberix.clearviewer.protocol.CanalReleuV2.InstantaSpreReleu
import ro.jalberix.clearviewer.protocol.CanalReleuV2.ReleuSpreInstanta
import ro.jalberix.clearviewer.protocol.CanalTrimitere
import ro.jalberix.clearviewer.protocol.CanaleSesiune
import ro.jalberix.clearviewer.protocol.DrepturiSesiune
import ro.jalberix.clearviewer.protocol.EroareProtocol
import ro.jalberix.clearviewer.protocol.ReleuV2

class ReleuV2Test {
    /**
     * Passes only if parsing throws with exactly that code. If parsing accepts the text, the test
     * fails with the text in the message.
     */
    private fun respins(text: String, canal: CanalReleuV2) {
        try { ReleuV2.parseaza(text, canal); fail("acceptat: $text") } catch (e: EroareProtocol) { assertEquals("mesaj-releu-invalid", e.cod) }
    }

    @Test fun constructoriiSeCitescInapoiPeDirectiaSpreReleu() {
        val c = ReleuV2.parseaza(ReleuV2.cerere("c1", "123456789", "Ion", DrepturiSesiune.Vizualizare, byteArrayOf(1, 2, 3), null, true), InstantaSpreReleu)
        // The optional motiv reads back as null when the constructor was given null.
        assertEquals(listOf("cerere", "vizualizare", null), listOf(c.t, c.sir("drepturi"), c.sir("motiv")))
        assertArrayEquals(byteArrayOf(1, 2, 3), c.octeti("angajament"))
        val d = ReleuV2.parseaza(ReleuV2.dezvaluire("s1", byteArrayOf(4), byteArrayOf(5, 6)), InstantaSpreReleu)
        assertArrayEquals(byteArrayOf(5, 6), d.octeti("semnatura"))
        assertEquals("timeout", ReleuV2.parseaza(ReleuV2.refuz("s1", "timeout"), InstantaSpreReleu).sir("motiv"))
        assertEquals("retea", ReleuV2.parseaza(ReleuV2.inchide("s1", "retea"), InstantaSpreReleu).sir("motiv"))
    }

    @Test fun fiecareDirectieAcceptaDoarTipurileEi() {
        // Accepted on the relay-to-instance direction. The same text is rejected on the other
        // direction.
        ReleuV2.parseaza("""{"t":"acceptat","sid":"s1"}""", ReleuSpreInstanta)
        respins("""{"t":"acceptat","sid":"s1"}""", InstantaSpreReleu)
        respins(ReleuV2.inchide("s1", "retea"), ReleuSpreInstanta)
        respins("""{"t":"necunoscut"}""", ReleuSpreInstanta)
        // A JSON array and an object without t are both rejected, not only unknown types.
        respins("""["acceptat"]""", ReleuSpreInstanta)
        respins("""{"sid":"s1"}""", ReleuSpreInstanta)
    }

    @Test fun campLipsaInPlusSauDeAltTipEsteRespins() {
        val primita = """"t":"cerere-primita","sid":"s","de":"123456789","cheie":"AQ","nume":"n","drepturi":"control","angajament":"Ag""""
        // An absent optional field reads as null, while an explicit null value for the same field
        // is rejected further down.
        assertNull(ReleuV2.parseaza("{$primita}", ReleuSpreInstanta).sir("motiv"))
        assertEquals("m", ReleuV2.parseaza("""{$primita,"motiv":"m"}""", ReleuSpreInstanta).sir("motiv"))
        // A known type is still rejected when its other required fields are missing.
        respins("""{"t":"cerere-trimisa","cid":"c"}""", ReleuSpreInstanta)
        respins("""{"t":"acceptat","sid":"s","x":1}""", ReleuSpreInstanta)
        respins("""{"t":"acceptat","sid":5}""", ReleuSpreInstanta)
        respins("""{$primita,"motiv":null}""", ReleuSpreInstanta)
        // Shortens the angajament value to a single character, and parsing must refuse it.
        respins(primita.let { "{${it.replace("\"AQ\"", "\"A\"")}}" }, ReleuSpreInstanta)
        // Swaps the boolean for a string, so mistyped fields are rejected on the instance-to-relay
        // direction too.
        respins(ReleuV2.cerere("c", "1", "n", DrepturiSesiune.Control, null, null, false).replace("false", "\"nu\""), InstantaSpreReleu)
    }

    @Test fun parametriiParoleiDinHandshake() {
        val h = """"t":"handshake","sid":"s","cheieIdentitate":"AQ","cheieEfemera":"AQ","semnatura":"AQ","nume":"PC""""
        // Without parolaSare and parolaIteratii, parametriParola returns null. With both, it
        // returns the salt bytes and the iteration count, and a non-integer count is rejected.
        assertNull(ReleuV2.parametriParola(ReleuV2.parseaza("{$h}", ReleuSpreInstanta)))
        val p = ReleuV2.parametriParola(ReleuV2.parseaza("""{$h,"parolaSare":"AgM","parolaIteratii":1000}""", ReleuSpreInstanta))!!
        assertArrayEquals(byteArrayOf(2, 3), p.first)
        assertEquals(1000, p.second)
        respins("""{$h,"parolaIteratii":1.5}""", ReleuSpreInstanta)
    }

    @Test fun canaleleInchiseNuMaiFolosescCheiaStearsa() {
        val cheie = ByteArray(32) { 7 }
        val canale = CanaleSesiune(CanalTrimitere(cheie, 2), CanalPrimire(cheie, 2))
        canale.inchide()
        // The ciphertext comes from a separate, open channel. Both the encrypt and the decrypt
        // steps below must fail with canal-inchis.
        val cuCheieZero = CanalTrimitere(ByteArray(32), 2).cripteaza(byteArrayOf(1))
        for (pas in listOf({ canale.trimitere.cripteaza(byteArrayOf(1)) }, { canale.primire.decripteaza(cuCheieZero) }))
            try { pas(); fail("folosit dupa inchidere") } catch (e: EroareProtocol) { assertEquals("canal-inchis", e.cod) }
    }
}
