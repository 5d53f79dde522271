package ro.jalberix.clearviewer.protocol

/** Perechea de canale a unei sesiuni. */
class CanaleSesiune(val trimitere: CanalTrimitere, val primire: CanalPrimire) {
    /**
     * Zeroes the key copies held by both channels and closes them for good.
     */
    fun inchide() { trimitere.inchide(); primire.inchide() }
}
