package ro.jalberix.clearviewer.protocol

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException

/**
 * publicaRaw is the 65-byte form that Chei.verificaRaw and Chei.amprenta accept.
 */
interface CheieIdentitate {
    /** Cheia publică pe 65 de octeți, ne-comprimată (`0x04 ‖ X ‖ Y`). */
    val publicaRaw: ByteArray

    /** Întoarce semnătura pentru [date]. */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class, EroareProtocol::class)
    fun semneaza(date: ByteArray): ByteArray
}
