package ro.jalberix.clearviewer.protocol

/** Acțiunea mouse-ului și codul ei. */
enum class ActiuneMouse(val cod: Int) {
    /**
     * Codes are explicit, so reordering entries does not change them.
     */
    Miscare(0), Apasare(1), Eliberare(2), Rotita(3), RotitaOrizontala(4)
}
