/*
 * Sends each line to the Android log at info level, tagged with the package name.
 */
package ro.jalberix.clearviewer.app

import android.app.Application
import android.util.Log

/** Jurnalul aplicației. */
object Jurnal {
    fun scrie(app: Application, text: String) {
        Log.i(app.packageName, text)
    }
}
