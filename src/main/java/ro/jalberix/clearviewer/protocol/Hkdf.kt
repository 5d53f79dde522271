package ro.jalberix.clearviewer.protocol

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private const val HASH_LEN = 32

/** HKDF-SHA256 (RFC 5869): extract + expand. */
object Hkdf {

    /** HMAC-SHA256 folosit de HKDF. */
    private fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        val cheie = if (key.isEmpty()) ByteArray(HASH_LEN) else key // cheie goala = HashLen octeti zero
        mac.init(SecretKeySpec(cheie, "HmacSHA256"))
        return mac.doFinal(data)
    }

    /**
     * HKDF(IKM, salt, info, L), pentru 1 <= L <= 255*HashLen (8160).
     */
    fun deriva(ikm: ByteArray, salt: ByteArray, info: ByteArray, lungime: Int): ByteArray {
        // The block counter is one byte, which caps output at 255 blocks.
        require(lungime in 1..(255 * HASH_LEN))
        val prk = hmac(salt, ikm)
        val okm = ByteArray(lungime)
        var t = ByteArray(0)
        var pozitie = 0
        var i = 1
        while (pozitie < lungime) {
            // Each block is HMAC(PRK, previous block, info, counter), and the previous block
            // starts empty.
            t = hmac(prk, t + info + byteArrayOf(i.toByte()))
            // The last block is cut short; for example, L=4 keeps 4 of the first 32 bytes.
            val take = minOf(t.size, lungime - pozitie)
            t.copyInto(okm, pozitie, 0, take)
            pozitie += take
            i++
        }
        return okm
    }

    /** HMAC-SHA256 (tag de 32 de octeti). */
    fun hmacSha256(cheie: ByteArray, date: ByteArray): ByteArray = hmac(cheie, date)
}
