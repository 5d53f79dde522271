package ro.jalberix.clearviewer.app

import androidx.compose.runtime.MutableState

/**
 * Pornește redenumirea unui recent: îl reține ca recent de redenumit și
 * precompletează numele nou cu numele lui actual (sau gol).
 */
internal class RedenumireRecent(
    private val r: Recent,
    private val deRedenumit: MutableState<Recent?>,
    private val numeNou: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        deRedenumit.value = r
        // nume may be null; the field then starts empty, since numeNou holds a non-null String.
        numeNou.value = r.nume ?: ""
    }
}
