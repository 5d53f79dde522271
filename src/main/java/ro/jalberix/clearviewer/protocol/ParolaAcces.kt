/*
 * Derives a 32-byte key from an access password and turns it into an HMAC-SHA-256 proof. A caller
 * computes the key with cheie, builds the message with mesaj from the session id, both instance
 * ids and four public keys, then passes both to dovada. Every input is checked first, and bad
 * input throws EroareProtocol.
 */
package ro.jalberix.clearviewer.protocol

import java.text.Normalizer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Dovada parolei de acces (v5). Pur, fără stare.
 *
 *     cheie  = PBKDF2-HMAC-SHA-256(parola normalizată NFC, sare, iteratii)  ; 32 octeți
 *     dovada = HMAC-SHA-256(cheie, mesaj)
 *
 * Mesajul leagă sesiunea, cele două instanțe și cheile IA, IB, T_pub, A_pub.
 */
object ParolaAcces {

    const val ETICHETA = "clearviewer v5 parola"
    const val LUNGIME_CHEIE = 32

    fun cheie(parola: String, sare: ByteArray, iteratii: Int): ByteArray {
        if (parola.isEmpty()) throw EroareProtocol("camp-invalid", "parola")
        if (sare.isEmpty()) throw EroareProtocol("camp-invalid", "sare")
        if (iteratii < 1) throw EroareProtocol("camp-invalid", "iteratii")
        // NFC gives the composed and decomposed spellings of the same accented password the same
        // bytes, and so the same key.
        val normalizata = Normalizer.normalize(parola, Normalizer.Form.NFC)
        return pbkdf2(Octeti.utf8(normalizata), sare, iteratii)
    }

    /** PBKDF2-HMAC-SHA-256, un singur bloc (LUNGIME_CHEIE ≤ hLen). */
    private fun pbkdf2(parola: ByteArray, sare: ByteArray, iteratii: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(
            SecretKeySpec(
                if (parola.isEmpty()) ByteArray(1) else parola, // JCA refuză cheie de lungime 0
                "HmacSHA256",
            ),
        )
        // A single PBKDF2 block is enough because 32 bytes equals the SHA-256 output size. The
        // salt is followed by the big-endian block index 1.
        var u = mac.doFinal(sare + byteArrayOf(0, 0, 0, 1))
        val rezultat = u.copyOf()
        // With iteratii = 1 this range is empty, so the result is the first HMAC output alone.
        for (i in 2..iteratii) {
            u = mac.doFinal(u)
            for (j in rezultat.indices) rezultat[j] = (rezultat[j].toInt() xor u[j].toInt()).toByte()
        }
        // Efort minim de igienă.
        parola.fill(0)
        return rezultat
    }

    /** Mesajul dovezii. */
    fun mesaj(
        sid: String,
        idA: String,
        idB: String,
        ia: ByteArray,
        ib: ByteArray,
        tPub: ByteArray,
        aPub: ByteArray,
    ): ByteArray {
        Octeti.verificaId(sid, "sid")
        if (!IdInstanta.eId(idA)) throw EroareProtocol("id-invalid", "idA")
        if (!IdInstanta.eId(idB)) throw EroareProtocol("id-invalid", "idB")
        for ((pub, camp) in listOf(ia to "IA", ib to "IB", tPub to "T_pub", aPub to "A_pub")) {
            // Each of the four public keys must be exactly Chei.LUNGIME_CHEIE_PUBLICA bytes long
            // and start with the byte 0x04.
            if (pub.size != Chei.LUNGIME_CHEIE_PUBLICA || pub[0] != 0x04.toByte()) {
                throw EroareProtocol("cheie-invalida", camp)
            }
        }
        // Length prefixes keep the fields unambiguous, because moving bytes between adjacent ids
        // changes the prefixes. The leading label ties the message to this proof.
        return Octeti.campuriLp(
            ETICHETA, sid, idA, idB, ia, ib, tPub, aPub,
        )
    }

    fun dovada(cheie: ByteArray, mesaj: ByteArray): ByteArray {
        // Accepts only a key of exactly 32 bytes, the length that cheie returns.
        if (cheie.size != LUNGIME_CHEIE) throw EroareProtocol("camp-invalid", "cheie")
        return Hkdf.hmacSha256(cheie, mesaj)
    }
}
