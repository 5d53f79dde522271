package ro.jalberix.clearviewer.app

import ro.jalberix.clearviewer.protocol.CursorForma
import ro.jalberix.clearviewer.protocol.CursorPozitie
import ro.jalberix.clearviewer.protocol.InfoMonitor
import ro.jalberix.clearviewer.protocol.Placa
import ro.jalberix.clearviewer.sesiune.AscultatorSesiune
import ro.jalberix.clearviewer.sesiune.StareSesiune

/**
 * Ascultator care transmite evenimentele sesiunii catre ascultatorul curent
 * din [AscultatorComun], daca exista unul.
 */
private val ascultatorComun = object : AscultatorSesiune {
    // Each event reads AscultatorComun.curent when it arrives. If there is no current listener,
    // the event is dropped and is not kept for a listener set later.
    override fun stare(stare: StareSesiune, mesaj: String) {
        AscultatorComun.curent?.stare(stare, mesaj)
    }

    override fun codVerificare(cod: String) {
        AscultatorComun.curent?.codVerificare(cod)
    }

    override fun monitoare(lista: List<InfoMonitor>, activ: Int) {
        AscultatorComun.curent?.monitoare(lista, activ)
    }

    override fun placa(p: Placa) {
        AscultatorComun.curent?.placa(p)
    }

    override fun cadruComplet() {
        AscultatorComun.curent?.cadruComplet()
    }

    override fun cursor(c: CursorPozitie) {
        AscultatorComun.curent?.cursor(c)
    }

    override fun formaCursor(f: CursorForma) {
        AscultatorComun.curent?.formaCursor(f)
    }

    override fun clipboard(text: String) {
        AscultatorComun.curent?.clipboard(text)
    }

    override fun informare(text: String) {
        AscultatorComun.curent?.informare(text)
    }

    override fun drepturi(drepturi: String) {
        AscultatorComun.curent?.drepturi(drepturi)
    }
}
