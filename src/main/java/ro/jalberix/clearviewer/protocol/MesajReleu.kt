package ro.jalberix.clearviewer.protocol

import kotlinx.serialization.json.JsonObject

/** Mesaj de la releu: tipul t și câmpurile JSON. */
class MesajReleu(val t: String, val campuri: JsonObject) {
    fun sir(camp: String): String? = JsonJs.sirSauNull(campuri, camp)
    /**
     * An absent or non-string field passes null to Octeti.dinB64u.
     */
    fun octeti(camp: String): ByteArray = Octeti.dinB64u(sir(camp))
}
