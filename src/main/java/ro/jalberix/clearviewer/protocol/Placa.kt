package ro.jalberix.clearviewer.protocol

/**
 * O placă (dreptunghi x, y, w, h) din cadrul unui ecran, cu datele ei codate.
 */
class Placa(
    val ecran: Int,
    val sfarsitCadru: Boolean,
    val cheie: Boolean,
    val format: Int,
    val cadru: Long,
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
    val date: ByteArray,
) : MesajInterior()
