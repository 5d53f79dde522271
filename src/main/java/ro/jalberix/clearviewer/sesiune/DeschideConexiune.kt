/*
 * Each invocation opens a ConexiuneCv with ScopConexiune.Date for the given sid, reading config,
 * identity and version from the requester's instance at that moment.
 */
package ro.jalberix.clearviewer.sesiune

import ro.jalberix.clearviewer.protocol.ScopConexiune

class DeschideConexiune(
    private val solicitant: SesiuneSolicitant,
    private val sid: String,
) {

    suspend operator fun invoke(): ConexiuneCv = ConexiuneCv.deschide(
        solicitant.instanta.config,
        solicitant.instanta.identitate,
        ScopConexiune.Date,
        sid,
        solicitant.instanta.versiune,
    )
}
