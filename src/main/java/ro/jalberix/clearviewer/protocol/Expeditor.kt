package ro.jalberix.clearviewer.protocol

/** Rolul expeditorului unui mesaj. */
enum class Expeditor {
    /**
     * Reordering these entries changes their ordinal values.
     */
    Tinta, Solicitant
}
