/*
 * Mouse input event for one screen, with position and delta.
 */
package ro.jalberix.clearviewer.protocol

data class Mouse(
    val ecran: Int,
    val actiune: ActiuneMouse,
    val buton: ButonMouse,
    val x: Int,
    val y: Int,
    val delta: Int,
) : MesajInterior()
