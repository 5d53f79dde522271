package ro.jalberix.clearviewer.protocol

import java.security.KeyPair

/**
 * Identitate ținută în memorie: perechea ECDSA și forma brută a cheii publice.
 */
class IdentitateMemorie(val pereche: KeyPair) : CheieIdentitate {
    /**
     * This is computed once at construction and reused for every signature.
     */
    override val publicaRaw: ByteArray = Chei.rawDinPublica(pereche.public)

    override fun semneaza(date: ByteArray): ByteArray =
        Chei.semneaza(pereche.private, date)
}
