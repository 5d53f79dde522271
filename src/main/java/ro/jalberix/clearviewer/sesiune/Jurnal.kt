package ro.jalberix.clearviewer.sesiune

/** Jurnalul sesiunii: primește câte o linie de text. */
fun interface Jurnal {
    /**
     * Because this is a fun interface, a lambda can serve as the journal.
     */
    fun scrie(text: String)
}
