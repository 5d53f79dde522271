package ro.jalberix.clearviewer.protocol

/** Butonul mouse-ului și codul lui. */
enum class ButonMouse(val cod: Int) {
    /**
     * Codes are explicit, so reordering entries does not change them.
     */
    Stanga(0), Dreapta(1), Mijloc(2), X1(3), X2(4)
}
