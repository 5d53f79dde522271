/*
 * Builds and checks the session's encrypted frames. Each frame is a 10-byte header (version, type,
 * 64-bit counter), then AES-256-GCM ciphertext and its 16-byte tag, with the header bound in as
 * associated data. The 12-byte nonce joins the direction and the counter, so within one direction
 * each counter value gives a distinct nonce. Senders pass a rising counter to cripteaza. Receivers
 * pass the counter they expect to decripteaza, which rejects any frame whose header counter
 * differs.
 */
package ro.jalberix.clearviewer.protocol

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Limitele protocolului. */
object Cadre {
    const val VERSIUNE_PROTOCOL = 1
    const val LUNGIME_ANTET = 10
    const val LUNGIME_TAG = 16
    const val DIRECTIE_TINTA_SPRE_SOLICITANT = 1
    const val DIRECTIE_SOLICITANT_SPRE_TINTA = 2
    /**
     * Counters stop at 2^48 even though the header and nonce carry 64 bits; cripteaza refuses
     * counter 281474976710656 and above.
     */
    const val CONTOR_MAXIM = 1L shl 48
    const val TEXT_MAXIM = 1 shl 20
    /**
     * Largest accepted frame: 10 + 1048576 + 16 = 1048602 bytes.
     */
    const val CADRU_MAXIM = LUNGIME_ANTET + TEXT_MAXIM + LUNGIME_TAG
    const val TIP_CADRU_CRIPTAT = 1.toByte()

    fun verificaDirectie(d: Int) {
        if (d != DIRECTIE_TINTA_SPRE_SOLICITANT && d != DIRECTIE_SOLICITANT_SPRE_TINTA) {
            throw EroareProtocol("directie-invalida")
        }
    }

    /** Nonce-ul pe 96 de biți: directie[32] ‖ contor[64]. */
    fun nonce(directie: Int, contor: Long): ByteArray {
        verificaDirectie(directie)
        val n = ByteArray(12)
        Octeti.scrieU32(n, 0, directie.toLong())
        Octeti.scrieU64(n, 4, contor)
        return n
    }

    /** Antetul din 10 octeți: versiune ‖ tip ‖ contor. */
    fun antet(contor: Long): ByteArray {
        val a = ByteArray(LUNGIME_ANTET)
        a[0] = VERSIUNE_PROTOCOL.toByte()
        a[1] = TIP_CADRU_CRIPTAT
        Octeti.scrieU64(a, 2, contor)
        return a
    }

    /** Antetul este și datele asociate autentificării. */
    fun cripteaza(cheie: ByteArray, directie: Int, contor: Long, text: ByteArray): ByteArray {
        if (cheie.size != 32) throw EroareProtocol("cheie-invalida", "AES-256 cere 32 de octeti")
        if (text.size > TEXT_MAXIM) throw EroareProtocol("cadru-prea-mare")
        if (contor >= CONTOR_MAXIM) throw EroareProtocol("contor-epuizat")
        val antet = antet(contor)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(cheie, "AES"), GCMParameterSpec(128, nonce(directie, contor)))
        c.updateAAD(antet)
        // The result is header ‖ ciphertext ‖ tag, so a 100-byte text gives a 126-byte frame.
        return antet + c.doFinal(text)
    }

    /** Verifică antetul cadrului și întoarce contorul din el. */
    fun contor(cadru: ByteArray): Long {
        // The minimum, 26 bytes, is a header plus a tag around an empty text.
        if (cadru.size < LUNGIME_ANTET + LUNGIME_TAG) throw EroareProtocol("cadru-format", "prea scurt")
        if (cadru.size > CADRU_MAXIM) throw EroareProtocol("cadru-prea-mare")
        if (cadru[0] != VERSIUNE_PROTOCOL.toByte()) throw EroareProtocol("cadru-versiune")
        if (cadru[1] != TIP_CADRU_CRIPTAT) throw EroareProtocol("cadru-format", "tip")
        return Octeti.citesteU64(cadru, 2)
    }

    fun decripteaza(
        cheie: ByteArray,
        directie: Int,
        contorAsteptat: Long,
        cadru: ByteArray,
    ): ByteArray {
        val contorCadru = contor(cadru)
        if (contorCadru != contorAsteptat) {
            // With 5 expected, counter 3 is reported as replayed and counter 7 as skipped.
            throw EroareProtocol("cadru-contor", if (contorCadru < contorAsteptat) "reluat" else "sarit")
        }
        if (cheie.size != 32) throw EroareProtocol("cheie-invalida", "AES-256 cere 32 de octeti")
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(cheie, "AES"),
            GCMParameterSpec(128, nonce(directie, contorCadru)))
        // Because the header is the associated data, changing its version, type or counter makes
        // the tag check fail.
        c.updateAAD(cadru, 0, LUNGIME_ANTET)
        return try {
            c.doFinal(cadru, LUNGIME_ANTET, cadru.size - LUNGIME_ANTET)
        } catch (e: AEADBadTagException) {
            throw EroareProtocol("cadru-autentificare")
        }
    }
}
