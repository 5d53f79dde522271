package ro.jalberix.clearviewer.protocol

/** Pozitia cursorului pe un ecran: [ecran, vizibil, x, y]; doar payload-ul de protocol. */
data class CursorPozitie(
    val ecran: Int,
    val vizibil: Boolean,
    val x: Int,
    val y: Int,
) : MesajInterior()
