package ro.jalberix.clearviewer.sesiune

/**
 * O placă codată JPEG: dreptunghiul ei pe ecran și datele JPEG.
 */
class PlacaCodata(
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
    val jpeg: ByteArray,
)
