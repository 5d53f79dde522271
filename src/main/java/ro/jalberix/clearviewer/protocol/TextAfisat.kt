package ro.jalberix.clearviewer.protocol

/**
 * Gardă pentru textele din protocol care se afișează sau se jurnalizează. Respinge
 * caracterele de control, caracterele de formatare (inclusiv override BiDi și cele
 * invizibile, de tip zero-width), separatorii de linie/paragraf și surogatele fără pereche.
 */
object TextAfisat {
    /** true = nu conține caractere interzise pentru afișare. */
    fun eAfisabil(s: String?): Boolean {
        // A null or empty string has nothing to reject, so it counts as displayable.
        if (s.isNullOrEmpty()) return true
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (Character.isHighSurrogate(c)) {
                // pereche invalidă: nu e afișabil
                if (i + 1 >= s.length || !Character.isLowSurrogate(s[i + 1])) return false
            } else if (Character.isLowSurrogate(c)) {
                return false
            }
            // Once a high surrogate has passed the pair check, this reads the whole supplementary
            // code point, and charCount then advances by 2.
            val cp = s.codePointAt(i)
            if (interzis(cp)) return false
            i += Character.charCount(cp)
        }
        return true
    }

    /**
     * Curăță stringul pentru afișare/jurnal: păstrează textul vizibil (emoji,
     * diacritice) și elimină caracterele interzise și surogatele fără pereche.
     */
    fun curata(s: String?): String {
        if (s.isNullOrEmpty()) return s ?: ""
        // If nothing needs removing, the same string is returned without building a copy.
        if (eAfisabil(s)) return s
        val out = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            var cp: Int
            var inc: Int
            val valid: Boolean
            if (Character.isHighSurrogate(c) && i + 1 < s.length && Character.isLowSurrogate(s[i + 1])) {
                cp = s.codePointAt(i); inc = Character.charCount(cp); valid = true
            } else if (!Character.isLowSurrogate(c)) {
                cp = c.code; inc = 1; valid = true
            } else {
                // A lone low surrogate is marked valid = false, so it is skipped without being
                // copied.
                cp = 0; inc = 1; valid = false
            }
            if (valid && !interzis(cp)) out.appendRange(s, i, i + inc)
            i += inc
        }
        return out.toString()
    }

    /** Filtrul comun: caractere de control, de formatare și separatori de linie/paragraf. */
    private fun interzis(cp: Int): Boolean {
        // getType returns an Int while the category constants are Byte, so the value is converted
        // before comparing.
        val t = Character.getType(cp).toByte()
        return t == Character.CONTROL ||
            t == Character.FORMAT ||           // include override-urile bidi și caracterele invizibile
            t == Character.LINE_SEPARATOR ||
            t == Character.PARAGRAPH_SEPARATOR
    }
}
