package ro.jalberix.clearviewer.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.jalberix.clearviewer.protocol.IdInstanta

val Albastru = Color(0xFF1E5EC8)
val Verde = Color(0xFF1B8A3E)
val Gri = Color(0xFF9AA3AE)
val Rosu = Color(0xFFC9302C)

@Composable
fun TemaCv(continut: @Composable () -> Unit) {
    // Only a light scheme is used, with primary and secondary both set to Albastru.
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Albastru, secondary = Albastru),
        content = continut,
    )
}

@Composable
fun EcranPrincipal(cv: AplicatieCv, idInitial: String?, indice: Int, callback: (String, String, Boolean) -> Unit) {
    val context = LocalContext.current
    val stareLegatura = cv.stareLegatura.collectAsState().value
    val id = cv.id.collectAsState().value
    // A null idInitial leaves the search field empty. Otherwise the field starts with the
    // formatted id.
    val cautare = remember { mutableStateOf(idInitial?.let { IdInstanta.formateaza(it) }.orEmpty()) }
    val textNou = remember { mutableStateOf("") }
    val afiseaza = remember { mutableStateOf(true) }
    val selectat = remember { mutableStateOf<Any?>(null) }
    // The list is read from setari once and reread only when indice changes. Edits made in this
    // screen must therefore reload it themselves.
    val recente = remember(indice) { mutableStateOf(cv.setari.recente()) }
    val deRedenumit = remember { mutableStateOf<Recent?>(null) }
    val numeNou = remember { mutableStateOf("") }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F7FA)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(Albastru)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                "ClearViewer",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
        ) {
            val lipsa = Permisiuni.lipsa(context)
            // The warning appears only when at least one permission is missing.
            if (lipsa > 0) {
                item { AvertismentPermisiuni(context, lipsa) }
            }
            item {
                ItemCuSetari(
                    cv,
                    stareLegatura,
                    id,
                    context,
                    callback,
                    cautare,
                    textNou,
                    afiseaza,
                    selectat,
                    recente,
                )
            }
            // Reading recente.value once lets the count, the key lambda and the rows all see the
            // same list.
            val lista = recente.value
            // Rows are keyed by Recent id, so each row keeps its state when the list changes. Ids
            // must be unique, because LazyColumn rejects duplicate keys.
            items(lista.size, key = { lista[it].id }) { index ->
                ElementRecent(lista, index, deRedenumit, numeNou, cautare)
            }
            item { ItemAdaugare(cv) }
        }
    }
    // The dialog shows while deRedenumit is non-null. Every button and dismissal clears it to
    // close the dialog.
    deRedenumit.value?.let { r ->
        AlertDialog(
            onDismissRequest = { deRedenumit.value = null },
            confirmButton = {
                TextButton({
                    cv.setari.redenumeste(r.id, numeNou.value)
                    // Reload after renaming so the row shows the new name.
                    recente.value = cv.setari.recente()
                    deRedenumit.value = null
                }) { Text("Salvează") }
            },
            dismissButton = {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    TextButton({
                        cv.setari.sterge(r.id)
                        // Reload after deleting so the removed entry's row disappears.
                        recente.value = cv.setari.recente()
                        deRedenumit.value = null
                    }) { Text("Șterge") }
                    TextButton({ deRedenumit.value = null }) { Text("Anulează") }
                }
            },
            title = { Text(IdInstanta.formateaza(r.id)) },
            text = {
                OutlinedTextField(numeNou.value, { numeNou.value = it.take(100) }, singleLine = true, label = { Text("Nume") })
            },
        )
    }
}
