package ro.jalberix.clearviewer.app

import androidx.compose.runtime.MutableState
import ro.jalberix.clearviewer.protocol.IdInstanta

/**
 * Completează ID-ul țintă cu ID-ul formatat al recentului ales.
 */
internal class IdTintaRecent(
    private val r: Recent,
    private val idTinta: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Stores the formatted form of r.id, not the raw value, in the target field.
        idTinta.value = IdInstanta.formateaza(r.id)
    }
}
