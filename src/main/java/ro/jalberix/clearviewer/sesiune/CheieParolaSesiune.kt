/*
 * Each invocation unpacks the salt and iteration count, then derives a key from the password via
 * ParolaAcces.cheie.
 */
package ro.jalberix.clearviewer.sesiune

import ro.jalberix.clearviewer.protocol.ParolaAcces

class CheieParolaSesiune(
    private val password: String,
    private val parametri: Pair<ByteArray, Int>,
) {

    operator fun invoke(): ByteArray {
        val (salt, iterations) = parametri
        return ParolaAcces.cheie(password, salt, iterations)
    }
}
