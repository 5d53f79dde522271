package ro.jalberix.clearviewer.protocol

/**
 * Transcriptul semnăturii de conexiune v2 și construcția ei. Toate câmpurile
 * care intră în semnătură sunt verificate înainte; nonce-ul de 32 octeți se
 * decodează aici.
 */
object ProvocareV2 {

    const val ETICHETA = "clearviewer v2 releu-provocare"
    const val LUNGIME_NONCE = 32

    /** Transcriptul semnat. `sid == null` exact pentru scopul control. */
    fun transcript(
        releu: String,
        nonce: String,
        cheie: ByteArray,
        scop: ScopConexiune,
        sid: String? = null,
    ): ByteArray {
        if (releu.isEmpty() || releu.length > 253) {
            throw EroareProtocol("camp-invalid", "releu")
        }
        // The decoded nonce bytes enter the transcript, not its text.
        val n = Octeti.dinB64u(nonce)
        if (n.size != LUNGIME_NONCE) throw EroareProtocol("camp-invalid", "nonce")
        Chei.verificaRaw(cheie)
        if (scop == ScopConexiune.Date) {
            Octeti.verificaId(sid, "sid")
        } else if (sid != null) {
            throw EroareProtocol("camp-invalid", "sid")
        }
        // For control, sid is written as an empty field, so the transcript always holds six
        // fields.
        return Octeti.campuriLp(ETICHETA, releu, n, cheie, scop.text, sid ?: "")
    }

    /**
     * The transcript carries the identity's own public key, binding the signature to it.
     */
    fun semneaza(
        releu: String,
        nonce: String,
        identitate: CheieIdentitate,
        scop: ScopConexiune,
        sid: String? = null,
    ): ByteArray = identitate.semneaza(transcript(releu, nonce, identitate.publicaRaw, scop, sid))
}
