/*
 * Converts protocol values to and from raw bytes: strict UTF-8, unpadded Base64url and hex,
 * big-endian integers, length-prefixed field lists, SHA-256, random bytes and identifier checks.
 * Malformed input is not repaired: the decoders and validators throw EroareProtocol with a short
 * code. The only shared state is one SecureRandom, the Base64url alphabet with its reverse lookup
 * table, and a compiled identifier pattern.
 */
package ro.jalberix.clearviewer.protocol

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Primitive de octeți folosite de protocol: codare/decodare Base64url fără
 * padding, UTF-8 strict, hash-uri, comparare constantă, întregi big-endian
 * și codarea câmpurilor cu lungime prealabilă (LP16).
 */
object Octeti {

    private const val ALFABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
    /**
     * Maps an ASCII code to its 6-bit value, and -1 marks any character outside the alphabet, so
     * '=' padding, '+' and '/' are all rejected.
     */
    private val invers = IntArray(128) { -1 }.also { tabel ->
        for (i in ALFABET.indices) tabel[ALFABET[i].code] = i
    }
    private val aleator = SecureRandom()
    /**
     * Identifiers have 1 to 64 characters from the Base64url alphabet, and both eId and verificaId
     * test against this pattern.
     */
    private val regexId = Regex("^[A-Za-z0-9_-]{1,64}$")

    /**
     * Reads a byte as unsigned 0..255. Without the mask, 0xFF would sign-extend to -1 and corrupt
     * every shift that uses it.
     */
    fun u(b: Byte): Int = b.toInt() and 0xFF

    fun utf8(text: String): ByteArray {
        // REPORT makes an unpaired surrogate throw instead of being silently replaced.
        val encoder = Charsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return try {
            val buffer = encoder.encode(CharBuffer.wrap(text))
            // Copies only the remaining bytes, because the encoder's buffer can hold spare
            // capacity past the data.
            ByteArray(buffer.remaining()).also { buffer.get(it) }
        } catch (e: CharacterCodingException) {
            throw EroareProtocol("utf8-invalid")
        }
    }

    /** Decodare UTF-8 strictă; acceptă opțional un prefix BOM. */
    fun dinUtf8(date: ByteArray, de: Int = 0, pana: Int = date.size): String {
        var inceput = de
        // A leading EF BB BF byte-order mark is skipped only when it starts at offset de. Anywhere
        // else it is decoded as U+FEFF.
        if (pana - inceput >= 3 &&
            date[inceput] == 0xEF.toByte() &&
            date[inceput + 1] == 0xBB.toByte() &&
            date[inceput + 2] == 0xBF.toByte()
        ) {
            inceput += 3
        }
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return try {
            decoder.decode(ByteBuffer.wrap(date, inceput, pana - inceput)).toString()
        } catch (e: CharacterCodingException) {
            throw EroareProtocol("utf8-invalid")
        }
    }

    fun concat(vararg parti: ByteArray): ByteArray {
        val total = parti.sumOf { it.size }
        val rezultat = ByteArray(total)
        var cursor = 0
        for (p in parti) {
            p.copyInto(rezultat, cursor)
            cursor += p.size
        }
        return rezultat
    }

    fun b64u(date: ByteArray): String {
        // The capacity is the padded length, which is an upper bound on the unpadded output.
        val sb = StringBuilder(((date.size + 2) / 3) * 4)
        var i = 0
        while (i + 2 < date.size) {
            val n = (u(date[i]) shl 16) or (u(date[i + 1]) shl 8) or u(date[i + 2])
            sb.append(ALFABET[(n shr 18) and 63])
                .append(ALFABET[(n shr 12) and 63])
                .append(ALFABET[(n shr 6) and 63])
                .append(ALFABET[n and 63])
            i += 3
        }
        // One leftover byte gives 2 characters and two give 3. For example, a single 0xFF gives n
        // = 0xFF0000, which produces indices 63 and 48 and so the text "_w".
        when (date.size - i) {
            1 -> {
                val n = u(date[i]) shl 16
                sb.append(ALFABET[(n shr 18) and 63]).append(ALFABET[(n shr 12) and 63])
            }
            2 -> {
                val n = (u(date[i]) shl 16) or (u(date[i + 1]) shl 8)
                sb.append(ALFABET[(n shr 18) and 63])
                    .append(ALFABET[(n shr 12) and 63])
                    .append(ALFABET[(n shr 6) and 63])
            }
        }
        return sb.toString()
    }

    /** Decodează Base64url fără padding, canonic. Strict. */
    fun dinB64u(text: String?): ByteArray {
        // A length with remainder 1 would carry only 6 bits, less than a byte, so no encoding
        // produced by b64u has that length.
        if (text == null || text.length % 4 == 1) throw EroareProtocol("base64url-invalid")
        // The output holds floor(len*3/4) bytes, so for example 6 characters decode to 4 bytes.
        val out = ByteArray(text.length * 3 / 4)
        var n = 0
        var biti = 0
        var iesire = 0
        for (c in text) {
            val v = if (c.code < 128) invers[c.code] else -1
            if (v < 0) throw EroareProtocol("base64url-invalid")
            // Keeping 24 bits is enough, because at most 14 bits are ever pending at once.
            n = ((n shl 6) or v) and 0xFFFFFF
            biti += 6
            if (biti >= 8) {
                biti -= 8
                out[iesire++] = ((n shr biti) and 0xFF).toByte()
            }
        }
        // biții rămași trebuie să fie zero (codare canonică)
        if (biti > 0 && n and ((1 shl biti) - 1) != 0) {
            throw EroareProtocol("base64url-invalid")
        }
        return out
    }

    fun hex(date: ByteArray): String {
        val sb = StringBuilder(date.size * 2)
        val cifre = "0123456789abcdef"
        for (b in date) sb.append(cifre[u(b) shr 4]).append(cifre[u(b) and 15])
        return sb.toString()
    }

    fun dinHex(text: String?): ByteArray {
        // Accepts both upper- and lowercase digits, although hex always writes lowercase.
        if (text == null || text.length % 2 != 0 || text.any { it !in "0123456789abcdefABCDEF" }) {
            throw EroareProtocol("hex-invalid")
        }
        return ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    // --- Întregi big-endian (limitele le verifică apelanții) ---

    fun scrieU16(buf: ByteArray, o: Int, v: Int) {
        buf[o] = (v shr 8).toByte()
        buf[o + 1] = v.toByte()
    }

    fun citesteU16(buf: ByteArray, o: Int): Int = (u(buf[o]) shl 8) or u(buf[o + 1])

    /**
     * Negative values are stored as two's complement, so -1 becomes FF FF, and citesteI16 restores
     * the sign through Short.
     */
    fun scrieI16(buf: ByteArray, o: Int, v: Int) = scrieU16(buf, o, v and 0xFFFF)

    fun citesteI16(buf: ByteArray, o: Int): Int = citesteU16(buf, o).toShort().toInt()

    fun scrieU32(buf: ByteArray, o: Int, v: Long) {
        // Only the low 32 bits of v are written, and any higher bits are dropped.
        for (i in 0..3) buf[o + i] = (v shr (24 - 8 * i)).toByte()
    }

    fun citesteU32(buf: ByteArray, o: Int): Long {
        var v = 0L
        for (i in 0..3) v = (v shl 8) or u(buf[o + i]).toLong()
        return v
    }

    fun scrieU64(buf: ByteArray, o: Int, v: Long) {
        for (i in 0..7) buf[o + i] = (v ushr (56 - 8 * i)).toByte()
    }

    fun citesteU64(buf: ByteArray, o: Int): Long {
        var v = 0L
        for (i in 0..7) v = (v shl 8) or u(buf[o + i]).toLong()
        // The top 32 bits may be at most 0x1FFFFF, so accepted values lie from 0 to 2^53-1. A
        // value with the top bit set also fails here.
        if (v ushr 32 > 0x1FFFFFL) throw EroareProtocol("contor-invalid", "peste 2^53")
        return v
    }

    /** Codează o secvență de câmpuri LP16: String (UTF-8) sau ByteArray. */
    fun campuriLp(vararg campuri: Any?): ByteArray {
        val out = ByteArrayOutputStream()
        for (camp in campuri) {
            val oct = when (camp) {
                is String -> utf8(camp)
                is ByteArray -> camp
                else -> throw IllegalArgumentException("camp LP: doar String sau ByteArray")
            }
            // Each field gets a two-byte big-endian length, which caps a field at 65535 bytes. For
            // example, "ab" is written as 00 02 61 62.
            if (oct.size > 0xFFFF) throw EroareProtocol("camp-prea-lung")
            out.write(oct.size shr 8)
            out.write(oct.size and 0xFF)
            out.write(oct)
        }
        return out.toByteArray()
    }

    /**
     * MessageDigest.isEqual does not return early at the first differing byte.
     */
    fun egaleTimpConstant(a: ByteArray, b: ByteArray): Boolean = MessageDigest.isEqual(a, b)

    fun aleator(n: Int): ByteArray = ByteArray(n).also(aleator::nextBytes)

    fun sha256(vararg parti: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        parti.forEach(md::update)
        return md.digest()
    }

    fun eId(v: String?): Boolean = v != null && regexId.matches(v)

    fun verificaId(valoare: String?, camp: String): String {
        if (!eId(valoare)) throw EroareProtocol("camp-invalid", camp)
        // eId has already ruled out null, so this assertion cannot throw.
        return valoare!!
    }
}
