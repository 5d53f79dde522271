package ro.jalberix.clearviewer.sesiune

import ro.jalberix.clearviewer.protocol.DrepturiSesiune
import ro.jalberix.clearviewer.protocol.IdInstanta
import ro.jalberix.clearviewer.protocol.TextAfisat

/** O cerere primită de gazdă. */
class CererePrimita(
    /** ID-ul sesiunii. */
    val sid: String,
    /** ID-ul instanței care a trimis cererea. */
    val deLa: String,
    /** Cheia solicitantului. */
    val cheieSolicitant: ByteArray,
    /** Numele solicitantului, așa cum a fost primit. */
    val nume: String,
    /** Drepturile cerute. */
    val drepturi: DrepturiSesiune,
    /** Angajamentul solicitantului. */
    val angajament: ByteArray,
    /** Motivul cererii, opțional. */
    val motiv: String?,
) {
    /** Eticheta afișată: numele curățat, urmat de ID-ul formatat al solicitantului. */
    val numeAfisat: String get() = "${TextAfisat.curata(nume)} (ID ${IdInstanta.formateaza(deLa)})"
}
