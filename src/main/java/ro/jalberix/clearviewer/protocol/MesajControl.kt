/*
 * Control message whose accessors replace missing or invalid fields with empty string, 0 or 0.0.
 */
package ro.jalberix.clearviewer.protocol

import kotlinx.serialization.json.JsonObject

/** Mesaj de control: tipul t și câmpurile JSON. */
class MesajControl(val t: String, val campuri: JsonObject) : MesajInterior() {
    fun sir(camp: String) = JsonJs.sirSauNull(campuri, camp) ?: ""
    /**
     * Fractional or out-of-range values also fall back to 0.
     */
    fun intreg(camp: String) = JsonJs.intreg(campuri[camp], -9.007199254740991E15, 9.007199254740991E15) ?: 0L
    fun numar(camp: String) = JsonJs.numar(campuri[camp]) ?: 0.0
}
