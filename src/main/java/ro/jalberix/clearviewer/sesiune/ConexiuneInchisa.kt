package ro.jalberix.clearviewer.sesiune

import java.io.IOException

/**
 * Conexiunea a fost închisă.
 *
 * [codHttp]: codul HTTP cu care serverul a respins conexiunea, dacă există.
 */
class ConexiuneInchisa(mesaj: String, val codHttp: Int? = null) : IOException(mesaj)
