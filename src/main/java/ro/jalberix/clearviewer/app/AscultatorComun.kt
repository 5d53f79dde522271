package ro.jalberix.clearviewer.app

import ro.jalberix.clearviewer.sesiune.AscultatorSesiune

/** Ascultătorul activității de sesiune curente. */
object AscultatorComun {
    @Volatile var curent: AscultatorSesiune? = null
}
