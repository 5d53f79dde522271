/*
 * Each invocation suspends on con.primesteMesaj, returning its message or null.
 */
package ro.jalberix.clearviewer.sesiune

import ro.jalberix.clearviewer.protocol.MesajReleu

class PrimesteMesajReleu(private val con: ConexiuneCv) {

    suspend operator fun invoke(): MesajReleu? = con.primesteMesaj()
}
