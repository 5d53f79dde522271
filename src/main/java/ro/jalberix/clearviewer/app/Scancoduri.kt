package ro.jalberix.clearviewer.app

/** Scancoduri set 1 folosite de bara de taste. */
object Scancoduri {
    /** F1–F12, în ordine. */
    val f = listOf(0x3B, 0x3C, 0x3D, 0x3E, 0x3F, 0x40, 0x41, 0x42, 0x43, 0x44, 0x57, 0x58)

    /** Scancodul unei litere sau cifre (rândurile tastaturii încep la 0x02, 0x10, 0x1E, 0x2C); altfel null. */
    fun literaSauCifra(c: Char): Int? =
        listOf("1234567890" to 0x02, "qwertyuiop" to 0x10, "asdfghjkl" to 0x1E, "zxcvbnm" to 0x2C)
            .firstNotNullOfOrNull { (rand, primul) -> rand.indexOf(c.lowercaseChar()).takeIf { it >= 0 }?.plus(primul) }
}
