package ro.jalberix.clearviewer.sesiune

/**
 * Configurarea releului: adresa și numele lui.
 */
data class ConfigReleu(
    val adresa: String = "wss://releu.example",
    val nume: String = "releu.example",
    /** Permite și adrese ws:// (fără TLS); altfel se cere wss://. */
    val permiteFaraTls: Boolean = false,
) {
    /** URL-ul CV = adresa releului + /cv. */
    fun urlCv(): String {
        val dest = adresa.trimEnd('/')
        require(dest.startsWith("wss://") || (permiteFaraTls && dest.startsWith("ws://"))) { "releul cere wss://" }
        return "$dest/cv"
    }
}
