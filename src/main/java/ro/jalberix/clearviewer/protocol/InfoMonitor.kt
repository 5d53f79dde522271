package ro.jalberix.clearviewer.protocol

/** Metadatele unui afișaj. */
data class InfoMonitor(
    val ecran: Int,
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
    val principal: Boolean,
    val scala: Double,
    val nume: String? = null,
)
