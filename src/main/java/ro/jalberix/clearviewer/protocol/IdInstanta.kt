package ro.jalberix.clearviewer.protocol

import java.math.BigInteger

/**
 * Identificatorul public al instanței și verificarea lui împotriva cheii: pentru
 * verificare se parcurg candidații i = 0..15 şi se compară cu id-ul prezentat.
 */
object IdInstanta {
    const val ETICHETA_ID = "clearviewer v2 id"
    const val INCERCARI_MAX = 16
    private const val BAZA = 100_000_000L
    private const val SPATIU = 900_000_000L
    private val regex = Regex("^[1-9][0-9]{8}$")

    fun eId(id: String?): Boolean = id != null && regex.matches(id)

    fun derivaIdCandidat(raw: ByteArray, i: Int): String {
        Chei.verificaRaw(raw) // raw invalid => eroare ÎNAINTE de SHA-256
        // i is written as a single byte into the hashed fields. The only valid range is 0..15.
        if (i < 0 || i >= INCERCARI_MAX) {
            throw EroareProtocol("camp-invalid", "i")
        }
        val d = Octeti.sha256(
            Octeti.campuriLp(ETICHETA_ID, raw, byteArrayOf(i.toByte()))
        )
        // The first 8 digest bytes are read as an unsigned number and reduced mod 900_000_000, so
        // BAZA + idx always falls in 100000000..999999999: nine digits with no leading zero, which
        // is what eId accepts.
        val idx = BigInteger(1, d.copyOfRange(0, 8)).mod(BigInteger.valueOf(SPATIU))
        return (BAZA + idx.toLong()).toString()
    }

    fun verificaIdCheie(id: String?, raw: ByteArray): Boolean {
        // These checks run before hashing, so a malformed key returns false instead of throwing.
        if (!eId(id) || raw.size != Chei.LUNGIME_CHEIE_PUBLICA || raw[0].toInt() != 0x04) return false
        for (i in 0 until INCERCARI_MAX) {
            if (derivaIdCandidat(raw, i) == id) return true
        }
        return false
    }

    /**
     * Îndepărtează spațiile (inclusiv NBSP și tab), cratimele și punctele (decorative).
     * Nu modifică altceva; restul rămâne prins de validare.
     */
    fun normalizeaza(text: String?): String {
        val sb = StringBuilder()
        for (ch in text ?: "") {
            if (ch != ' ' && ch != '-' && ch != '.' && ch != '\u00A0' && ch != '\t') sb.append(ch)
        }
        val s = sb.toString()
        // Characters other than the removed separators stay in the string, so an input like "12a
        // 345 678" is rejected here.
        if (!eId(s)) throw EroareProtocol("id-invalid")
        return s
    }

    fun formateaza(id: String?): String {
        if (!eId(id)) return id ?: ""
        // For example, "123456789" becomes "123 456 789". Invalid input is returned as it came,
        // with null becoming "".
        return id!!.substring(0, 3) + " " + id.substring(3, 6) + " " + id.substring(6)
    }
}
