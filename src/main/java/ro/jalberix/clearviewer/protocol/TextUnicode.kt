package ro.jalberix.clearviewer.protocol

/** Mesaj cu text Unicode. */
data class TextUnicode(val text: String) : MesajInterior()
