/*
 * Converts P-256 keys and signatures between the protocol's byte forms and java.security objects,
 * and builds signing, verification, ECDH and fingerprints on top of them. Raw 65-byte points pass
 * through verificaRaw and peCurba before any KeyFactory call, so malformed or off-curve keys
 * surface as EroareProtocol with code cheie-invalida. Signing takes DER from the provider and
 * converts it to 64-byte P1363, and verification converts back, so p1363DinDer and derDinP1363
 * must stay inverse for 32-byte halves. The curve parameters are loaded once, lazily, and shared
 * by every key reconstruction.
 */
package ro.jalberix.clearviewer.protocol

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Arrays
import javax.crypto.KeyAgreement

/**
 * Cheile și semnăturile peste java.security (P-256/secp256r1, ECDSA-SHA-256,
 * ECDH). Cheile publice circulă ca puncte necomprimate 0x04 ‖ X ‖ Y
 * (65 de octeți); semnăturile, ca P1363 (R ‖ S, 64 de octeți).
 */
object Chei {

    const val LUNGIME_CHEIE_PUBLICA = 65
    const val LUNGIME_SEMNATURA = 64 // 32 (R) + 32 (S)

    // Parametrii curbei P-256: p (prima), b (coeficientul), n (ordinul grupului).
    private val P = BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16)
    private val B = BigInteger("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16)
    private val N = BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16)

    /** "secp256r1" — parametrii curbei, cache-uiți. */
    val parametri: ECParameterSpec by lazy {
        val ap = AlgorithmParameters.getInstance("EC")
        ap.init(ECGenParameterSpec("secp256r1"))
        ap.getParameterSpec(ECParameterSpec::class.java)
    }

    /** Verifică formatul punctului ne-comprimat (65 oct, prefix 0x04). */
    fun verificaRaw(raw: ByteArray) {
        if (raw.size != LUNGIME_CHEIE_PUBLICA || raw[0] != 0x04.toByte()) {
            throw EroareProtocol("cheie-invalida", "se asteapta punct P-256 necomprimat de 65 de octeti")
        }
    }

    /** true dacă punctul X9.63 zace pe curba P-256 (y² ≡ x³ − 3x + b). */
    fun peCurba(raw: ByteArray): Boolean {
        // Returns false instead of throwing, so callers choose the error; the size check also
        // guarantees that both 32-byte slices below exist.
        if (raw.size != LUNGIME_CHEIE_PUBLICA || raw[0] != 0x04.toByte()) return false
        val x = BigInteger(1, raw.copyOfRange(1, 33))
        val y = BigInteger(1, raw.copyOfRange(33, 65))
        // Coordinates must already be reduced modulo p; a value equal to or above p is rejected,
        // not reduced.
        if (x >= P || y >= P) return false
        // The subtraction can go negative, and mod (unlike remainder) brings the result back into
        // 0..p−1 before the comparison.
        val dreapta = x.modPow(BigInteger.valueOf(3), P)
            .subtract(x.multiply(BigInteger.valueOf(3)))
            .add(B).mod(P)
        return y.modPow(BigInteger.TWO, P) == dreapta
    }

    // --- chei --------------------------------------------------------------------

    /** Pereche de chei EC P-256. */
    fun genereaza(): KeyPair {
        val gen = KeyPairGenerator.getInstance("EC")
        gen.initialize(ECGenParameterSpec("secp256r1"))
        return gen.generateKeyPair()
    }

    /** Reface o cheie publică din punctul ne-comprimat (verificat pe curbă). */
    fun publicaDinRaw(raw: ByteArray): PublicKey {
        verificaRaw(raw)
        // Checking the curve equation here means KeyFactory never sees an off-curve point, and one
        // error code covers both bad format and off-curve input.
        if (!peCurba(raw)) throw EroareProtocol("cheie-invalida", "punctul nu e pe curba P-256")
        val punct = ECPoint(
            BigInteger(1, raw.copyOfRange(1, 33)),
            BigInteger(1, raw.copyOfRange(33, 65))
        )
        return try {
            KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(punct, parametri))
        } catch (_: Exception) {
            throw EroareProtocol("cheie-invalida", "punct respins")
        }
    }

    /** Cheia publică (pereche sau refăcută) → punct ne-comprimat de 65 de octeți. */
    fun rawDinPublica(k: PublicKey): ByteArray {
        // The cast throws ClassCastException for a non-EC key; fix32 pads each coordinate so the
        // result is always 65 bytes.
        val w = (k as ECPublicKey).w
        return Octeti.concat(byteArrayOf(0x04), fix32(w.affineX), fix32(w.affineY))
    }

    // --- JWK ---------------------------------------------------------------------

    fun privataDinJwk(jwk: JwkP256): PrivateKey {
        // The private scalar is required, so a JWK holding only x and y is rejected.
        val d = jwk.d ?: throw EroareProtocol("cheie-invalida", "JWK fara d")
        val dOcteti = Octeti.dinB64u(d)
        // The scalar must decode to exactly 32 bytes, so an encoding with leading zero bytes
        // stripped is refused.
        if (dOcteti.size != 32) throw EroareProtocol("cheie-invalida")
        return KeyFactory.getInstance("EC")
            .generatePrivate(ECPrivateKeySpec(BigInteger(1, dOcteti), parametri))
    }

    fun publicaRawDinJwk(jwk: JwkP256): ByteArray {
        val x = Octeti.dinB64u(jwk.x)
        val y = Octeti.dinB64u(jwk.y)
        // The point is only assembled here, not checked against the curve.
        if (x.size != 32 || y.size != 32) throw EroareProtocol("cheie-invalida")
        return Octeti.concat(byteArrayOf(0x04), x, y)
    }

    /**
     * The public half goes through publicaDinRaw, so off-curve coordinates throw before the
     * private key is built.
     */
    fun perecheDinJwk(jwk: JwkP256): KeyPair =
        KeyPair(publicaDinRaw(publicaRawDinJwk(jwk)), privataDinJwk(jwk))

    // --- SPKI --------------------------------------------------------------------

    fun spkiDinRaw(raw: ByteArray): ByteArray = publicaDinRaw(raw).encoded

    fun rawDinSpki(spki: ByteArray): ByteArray {
        val k = try {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki)) as ECPublicKey
        } catch (_: Exception) {
            throw EroareProtocol("cheie-invalida", "SPKI ECDSA respins")
        }
        // A key on another named curve still parses as SPKI, so the curve is compared explicitly.
        if (k.params.curve != parametri.curve) {
            throw EroareProtocol("cheie-invalida", "alta curba")
        }
        val raw = rawDinPublica(k)
        // Re-encoding the extracted point and comparing byte for byte accepts only the exact
        // encoding this provider produces for that key.
        if (!peCurba(raw) || !Arrays.equals(spki, publicaDinRaw(raw).encoded)) {
            throw EroareProtocol("cheie-invalida", "SPKI ECDSA respins")
        }
        return raw
    }

    /** Exact 32 de octeți big-endian: taie octetul de semn, completează cu zerouri la stânga. */
    private fun fix32(v: BigInteger): ByteArray {
        // Example: a coordinate with its top bit set gives 33 bytes from toByteArray, the first
        // being a 0x00 sign byte, and the copy keeps the last 32; a 31-byte value gets one zero
        // byte prepended.
        var b = v.toByteArray()
        if (b.size > 32) b = b.copyOfRange(b.size - 32, b.size)
        else if (b.size < 32) b = ByteArray(32 - b.size) + b
        return b
    }

    // --- amprente ----------------------------------------------------------------

    /** Amprenta canonică (64 nibble hex) a unei chei de identitate raw. */
    fun amprenta(raw: ByteArray): String {
        verificaRaw(raw)
        // SHA-256 of the 65 raw bytes, hex encoded, gives 64 characters.
        return Octeti.hex(Octeti.sha256(raw))
    }

    /** Forma scurtă (6 caractere) = primii 30 de biți ai SHA-256(raw), Crockford
     * base32, MSB-first. */
    fun amprentaScurta(raw: ByteArray): String {
        verificaRaw(raw)
        val d = Octeti.sha256(raw)
        // Packs 30 bits: d0 fills bits 29–22, d1 bits 21–14, d2 bits 13–6 and the top six bits of
        // d3 bits 5–0; the low two bits of d3 are dropped.
        var acc = (Octeti.u(d[0]).toLong() shl 22) or (Octeti.u(d[1]).toLong() shl 14) or
                  (Octeti.u(d[2]).toLong() shl 6) or (Octeti.u(d[3]).toLong() shr 2)
        val alfabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        val sb = StringBuilder()
        for (i in 0 until 6) {
            // Shifts run 25, 20, 15, 10, 5, 0, so each step takes the next 5 bits from the most
            // significant end and six steps use all 30 bits.
            val shift = 5 * (5 - i)
            sb.append(alfabet[((acc shr shift) and 0x1F).toInt()])
        }
        return sb.toString()
    }

    // --- semnături ECDSA P-256/SHA-256, semnături P1363 -----------------------

    /** Semnează octeții transcriptului — ECDSA-SHA-256, semnătura P1363. */
    fun semneaza(privata: PrivateKey, date: ByteArray): ByteArray {
        val s = Signature.getInstance("SHA256withECDSA")
        s.initSign(privata)
        s.update(date)
        // The provider emits variable-length DER; conversion yields the fixed 64-byte form that
        // verificaSemnatura expects.
        return p1363DinDer(s.sign())
    }

    /** Verifică o semnătură P1363 (ECDSA-SHA-256) cu o cheie publică brută. */
    fun verificaSemnatura(publicaRaw: ByteArray, semnatura: ByteArray, date: ByteArray): Boolean {
        if (semnatura.size != LUNGIME_SEMNATURA) return false
        val r = BigInteger(1, semnatura.copyOfRange(0, 32))
        val s = BigInteger(1, semnatura.copyOfRange(32, 64))
        // Zero or out-of-range R and S are refused before any key parsing and give false, just
        // like a mismatch.
        if (r.signum() == 0 || s.signum() == 0 || r >= N || s >= N) return false
        return try {
            val k = publicaDinRaw(publicaRaw)
            val v = Signature.getInstance("SHA256withECDSA")
            v.initVerify(k)
            v.update(date)
            v.verify(derDinP1363(semnatura))
        } catch (_: EroareProtocol) {
            false
        } catch (_: GeneralSecurityException) {
            false
        }
    }

    // --- ECDSA DER ↔ P1363 (32 + 32) ------------------------------------------

    fun p1363DinDer(der: ByteArray): ByteArray {
        // A cursor i walks the input: b() reads one byte and advances, and len() accepts a
        // short-form length or the single-byte 0x81 long form, refusing any other.
        var i = 0
        fun b() = der[i++]
        fun len(): Int {
            val f = Octeti.u(b())
            if (f < 0x80) return f
            if (f != 0x81) eroare()
            return Octeti.u(b())
        }
        // Eight bytes is the smallest SEQUENCE holding two one-byte INTEGERs, and the declared
        // SEQUENCE length must cover exactly the remaining bytes.
        if (der.size < 8 || b() != 0x30.toByte()) eroare()
        if (len() != der.size - i) eroare()
        val out = ByteArray(64)
        for (k in 0 until 2) {
            if (b() != 0x02.toByte()) eroare()
            val n = len()
            if (n < 1 || i + n > der.size) eroare()
            // Read as unsigned, so a leading 0x00 sign byte disappears; fix32 then left-pads the
            // value into its 32-byte half.
            val v = BigInteger(1, der.copyOfRange(i, i + n)); i += n
            fix32(v).copyInto(out, k * 32)
        }
        // Trailing bytes after the second INTEGER are rejected.
        if (i != der.size) eroare()
        return out
    }

    private fun eroare(): Nothing = throw EroareProtocol("semnatura-invalida", "DER")

    private fun intreg(fixat: ByteArray): ByteArray {
        // Leading zero bytes are dropped, but toByteArray adds a 0x00 sign byte when the top bit
        // is set, so such a half becomes the 33-byte INTEGER 02 21 00 ….
        var b = BigInteger(1, fixat).toByteArray()
        if (b.isEmpty()) b = byteArrayOf(0)
        return byteArrayOf(0x02, b.size.toByte()) + b
    }

    fun derDinP1363(sig: ByteArray): ByteArray {
        val inner = intreg(sig.copyOfRange(0, 32)) + intreg(sig.copyOfRange(32, 64))
        // The body is at most 2 × (2 + 33) = 70 bytes, below 0x80, so a single-byte short-form
        // length always suffices.
        return byteArrayOf(0x30, inner.size.toByte()) + inner
    }

    // --- ECDH -------------------------------------------------------------------

    /**
     * Octeții secretului partajat (coordonata X). Cheia [publicaCealaltaRaw]
     * e verificată pe curbă înainte de agreere.
     */
    fun secretEcdh(privata: PrivateKey, publicaCealaltaRaw: ByteArray): ByteArray {
        // An invalid peer key throws EroareProtocol here; unlike verificaSemnatura, nothing is
        // caught.
        val pub = publicaDinRaw(publicaCealaltaRaw)
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(privata)
        ka.doPhase(pub, true)
        return ka.generateSecret()
    }
}
