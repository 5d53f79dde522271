package ro.jalberix.clearviewer.protocol

/** Drepturile unei sesiuni, cu forma lor text din protocol. */
enum class DrepturiSesiune(val text: String) {
    /**
     * Text values are wire tokens; changing one breaks matching in din.
     */
    Control("control"),
    Vizualizare("vizualizare");

    companion object {
        /** Token necunoscut sau null -> null. */
        fun din(text: String?): DrepturiSesiune? = entries.firstOrNull { it.text == text }
    }
}
