package ro.jalberix.clearviewer.protocol

/** Eroare de protocol/crypto, identificata prin `cod`; `mesaj` optional se adauga la text. */
class EroareProtocol(val cod: String, mesaj: String? = null) : Exception(
    if (mesaj == null) cod else "$cod: $mesaj",
)
