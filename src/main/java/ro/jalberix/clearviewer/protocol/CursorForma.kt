package ro.jalberix.clearviewer.protocol

/** Forma cursorului gazdei. */
class CursorForma(val hotX: Int, val hotY: Int, val idForma: Long, val png: ByteArray) : MesajInterior()
