package ro.jalberix.clearviewer.sesiune

import ro.jalberix.clearviewer.protocol.CursorForma
import ro.jalberix.clearviewer.protocol.CursorPozitie
import ro.jalberix.clearviewer.protocol.InfoMonitor
import ro.jalberix.clearviewer.protocol.Placa

/**
 * Ascultătorul unei sesiuni: primește informări, codul de verificare, drepturi,
 * stare, monitoare, cursor, plăci și clipboard. Toate metodele au implementare goală.
 */
interface AscultatorSesiune {
    /** Codul de verificare al sesiunii. */
    fun codVerificare(cod: String) {}
    /**
     * Every method has an empty default, so an implementation overrides only the events it
     * handles, such as state changes with their message.
     */
    fun stare(stare: StareSesiune, mesaj: String) {}
    fun informare(text: String) {}
    /** Lista monitoarelor și indexul celui activ. */
    fun monitoare(lista: List<InfoMonitor>, activ: Int) {}
    fun drepturi(drepturi: String) {}
    fun formaCursor(f: CursorForma) {}
    fun cursor(c: CursorPozitie) {}
    fun placa(p: Placa) {}
    /** S-a completat un cadru. */
    fun cadruComplet() {}
    /** Text de clipboard primit. */
    fun clipboard(text: String) {}
}
