package ro.jalberix.clearviewer.protocol

/** Criptare pentru o direcție, cu contor crescător. */
class CanalTrimitere(cheie: ByteArray, val directie: Int) {
    private val cheie = cheie.copyOf()
    private var contor: Long = 0L
    private var inchis = false
    init { Cadre.verificaDirectie(directie); if (cheie.size != 32) throw EroareProtocol("cheie-invalida") }
    /**
     * The counter advances only when encryption succeeds, and it starts at 0 like CanalPrimire's
     * default. After inchide, whose key is zeroed, nothing is encrypted any more.
     */
    @Synchronized fun cripteaza(text: ByteArray): ByteArray {
        if (inchis) throw EroareProtocol("canal-inchis")
        return Cadre.cripteaza(cheie, directie, contor, text).also { contor += 1 }
    }
    @Synchronized fun inchide() { inchis = true; cheie.fill(0) }
}
