package ro.jalberix.clearviewer.sesiune

import ro.jalberix.clearviewer.protocol.InfoMonitor
import ro.jalberix.clearviewer.protocol.Mouse
import ro.jalberix.clearviewer.protocol.Tasta

/**
 * Platforma țintă: captura ecranului, intrările, monitorul și clipboard-ul
 * dispozitivului controlat.
 */
interface PlatformaTinta {
    fun opreste()

    /**
     * Capturează un cadru și îl codează în plăci JPEG la [calitateJpeg];
     * [cheie] cere un cadru complet, [maxAsteptareMs] limitează așteptarea.
     */
    suspend fun cadru(cheie: Boolean, calitateJpeg: Int, maxAsteptareMs: Long): List<PlacaCodata>

    fun monitor(): InfoMonitor

    /** Acțiune de navigare; implicit nu face nimic. */
    fun navigare(actiune: String) {}

    fun mouse(m: Mouse)

    /**
     * Receives press, release and auto-repeat events, each identified by its scancode as carried
     * in Tasta.
     */
    fun tasta(t: Tasta)

    /**
     * Receives whole text input, as opposed to individual key scancodes.
     */
    fun text(text: String)

    /** Pune textul primit în clipboard-ul țintei. */
    fun clipboard(text: String)
}
