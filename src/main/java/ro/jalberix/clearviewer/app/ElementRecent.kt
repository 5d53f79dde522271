/*
 * Draws one recent computer as a white card. Its title is the entry's name, or the formatted ID
 * when it has none, and the formatted ID sits below it. The tap and long-press handlers come from
 * IdTintaRecent and RedenumireRecent, which receive the shared states they update.
 */
package ro.jalberix.clearviewer.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.jalberix.clearviewer.protocol.IdInstanta

/** Un rând din RECENTE: atingerea completează ID-ul, apăsarea lungă deschide redenumirea. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ElementRecent(
    lista: List<Recent>,
    index: Int,
    deRedenumit: MutableState<Recent?>,
    numeNou: MutableState<String>,
    idTinta: MutableState<String>,
) {
    // index must lie within lista; otherwise the lookup throws.
    val r = lista[index]
    Column(
        Modifier.padding(top = 8.dp).fillMaxWidth()
            .background(Color.White, RoundedCornerShape(10.dp))
            .combinedClickable(onClick = IdTintaRecent(r, idTinta), onLongClick = RedenumireRecent(r, deRedenumit, numeNou))
            .padding(14.dp),
    ) {
        // With no name, the title and the subtitle show the same formatted ID.
        Text(r.nume ?: IdInstanta.formateaza(r.id), color = Color(0xFF1B2430), fontSize = 16.sp)
        Text(IdInstanta.formateaza(r.id), color = Color(0xFF8A94A3), fontSize = 13.sp)
    }
}
