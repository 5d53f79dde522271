package ro.jalberix.clearviewer.protocol

/** Model tipizat al mesajelor interioare. */
sealed class MesajInterior
