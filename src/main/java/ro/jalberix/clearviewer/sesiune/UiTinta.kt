package ro.jalberix.clearviewer.sesiune

/**
 * Calea de UI a sesiunii: starea afisata, terminarea si confirmarea codului.
 * [stare] si [terminata] au implementari implicite care nu fac nimic.
 */
interface UiTinta {
    /**
     * The only member without a default body, so every implementation must supply it.
     */
    suspend fun confirmaCod(cod: String): Boolean
    fun stare(text: String) {}
    fun terminata(motiv: String) {}
}
