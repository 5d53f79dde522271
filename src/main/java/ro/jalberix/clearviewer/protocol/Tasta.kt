package ro.jalberix.clearviewer.protocol

/** Apăsare/eliberare de tastă; [repetare] = repetarea automată a tastei ținute apăsat. */
data class Tasta(val apasata: Boolean, val scancode: Int, val repetare: Boolean = false) : MesajInterior()
