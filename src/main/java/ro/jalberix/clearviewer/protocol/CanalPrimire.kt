/*
 * Wraps Cadre.decripteaza for one direction and moves the expected counter forward after each
 * frame it accepts.
 */
package ro.jalberix.clearviewer.protocol

/** Decripțare pentru o direcție, cu contorul cadrelor în ordine. */
class CanalPrimire(cheie: ByteArray, val directie: Int, contorAsteptat: Long = 0L) {
    private val cheie = cheie.copyOf()
    private var asteptat = contorAsteptat
    private var inchisCu: EroareProtocol? = null
    val inchis: Boolean @Synchronized get() = inchisCu != null

    init { Cadre.verificaDirectie(directie); if (cheie.size != 32) throw EroareProtocol("cheie-invalida") }

    @Synchronized
    fun decripteaza(cadru: ByteArray): ByteArray {
        inchisCu?.let { throw EroareProtocol("canal-inchis", it.cod) }
        return try {
            Cadre.decripteaza(cheie, directie, asteptat, cadru).also { asteptat += 1 }
        } catch (e: EroareProtocol) {
            // Any protocol error closes the channel for good, and later calls fail with
            // canal-inchis carrying the first error's code.
            inchisCu = e
            throw e
        }
    }
    /**
     * Zeroes only the key copy made in the constructor.
     */
    @Synchronized fun inchide() { inchisCu = inchisCu ?: EroareProtocol("canal-inchis"); cheie.fill(0) }
}
