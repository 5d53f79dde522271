package ro.jalberix.clearviewer.sesiune

/** Un mesaj primit: text sau binar. */
class MesajPrimit(
    val text: String?,
    val binar: ByteArray?,
)
