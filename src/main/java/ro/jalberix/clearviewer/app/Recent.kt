package ro.jalberix.clearviewer.app

/** Un calculator la care s-a conectat telefonul. */
data class Recent(val id: String, val nume: String?, val amprenta: String?, val ultimaData: Long)
