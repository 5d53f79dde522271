package ro.jalberix.clearviewer.protocol

/**
 * Scopul unei conexiuni: control sau date. `text` intră în transcriptul semnat.
 */
enum class ScopConexiune(val text: String) {
    /**
     * `text` is signed, so changing a value changes every transcript for that scope.
     */
    Control("control"),
    Date("date"),
}
