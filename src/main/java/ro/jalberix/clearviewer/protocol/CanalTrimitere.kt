package ro.jalberix.clearviewer.protocol

/** Criptare pentru o direcție, cu contor crescător. */
class CanalTrimitere(cheie: ByteArray, val directie: Int) {
    private val cheie = cheie.copyOf()
    private var contor: Long = 0L
    init { Cadre.verificaDirectie(directie); if (cheie.size != 32) throw EroareProtocol("cheie-invalida") }
    /**
     * The counter advances only when encryption succeeds, and it starts at 0 like CanalPrimire's
     * default.
     */
    @Synchronized fun cripteaza(text: ByteArray): ByteArray = Cadre.cripteaza(cheie, directie, contor, text).also { contor += 1 }
    @Synchronized fun inchide() { cheie.fill(0) }
}
