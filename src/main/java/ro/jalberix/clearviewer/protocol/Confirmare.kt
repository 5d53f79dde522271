package ro.jalberix.clearviewer.protocol

/** Confirmarea unui cadru, cu întârzierea în milisecunde. */
data class Confirmare(val cadru: Long, val intarziereMs: Int) : MesajInterior()
