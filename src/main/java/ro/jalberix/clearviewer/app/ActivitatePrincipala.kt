/*
 * Hosts the launcher screen. The activity reads an instance id from the URI of the launching
 * intent or of any later one, bumps a reload counter on every resume, and hands both, with the
 * application object, to the Compose screen. EcranPrincipal lays out a header, an optional
 * permissions warning, the connect form, the recent list and a version row. It opens a
 * rename/delete dialog for a chosen recent entry. The connect form calls back into conecteaza,
 * which starts the session activity. Recent entries live in setari, and the screen keeps its own
 * copy, refreshed on reload or after its own edits.
 */
package ro.jalberix.clearviewer.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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

/**
 * Activitatea principala: afiseaza ecranul principal si porneste sesiunile.
 */
class ActivitatePrincipala : ComponentActivity() {

    // Id-ul primit printr-o legatura (ultimul segment din URI), daca e valid.
    private val idDinLegatura = mutableStateOf<String?>(null)

    // Incrementat la fiecare onResume; trimis ecranului principal ca sa se reimprospateze.
    private val reincarcare = mutableStateOf(0)

    /**
     * Every resume, including the first one after onCreate, increments the counter so the recent
     * list is reread from settings. For example, coming back from a session that saved a computer
     * with setari.retine shows that entry.
     */
    override fun onResume() {
        super.onResume()
        reincarcare.value++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launch without a data URI, or one whose last path segment fails IdInstanta.eId, yields
        // null, so the target field starts empty.
        idDinLegatura.value = idDin(intent)
        val cv = application as AplicatieCv
        // La prima pornire, daca lipsesc permisiuni, se deschide configurarea.
        if (savedInstanceState == null && !cv.setari.configurareVazuta && Permisiuni.lipsa(this) > 0) {
            // The savedInstanceState check keeps a recreate, such as a rotation, from reopening
            // setup. setContent below still runs, so this screen sits behind the setup activity.
            startActivity(Intent(this, ActivitateConfigurare::class.java))
        }
        // Reading idDinLegatura.value and reincarcare.value inside setContent makes the screen
        // recompose when onNewIntent or onResume changes them.
        setContent {
            TemaCv {
                EcranPrincipal(cv, idDinLegatura.value, reincarcare.value) { id, parola, control ->
                    conecteaza(id, parola, control)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // EcranPrincipal keys its target field on this value, so a new valid id replaces whatever
        // was typed. A new intent without a valid id sets null, which resets the field to empty.
        // The same id arriving again leaves the field as it is.
        idDinLegatura.value = idDin(intent)
    }

    private fun idDin(i: Intent?): String? =
        i?.data?.lastPathSegment?.takeIf { IdInstanta.eId(it) }

    /** Porneste sesiunea catre [id]; parola se trimite doar daca nu e goala. */
    private fun conecteaza(id: String, parola: String?, control: Boolean) {
        val intent = Intent(this, ActivitateSesiune::class.java)
        intent.putExtra("id", id)
        intent.putExtra("control", control)
        // Null and "" are treated alike: neither puts an extra, so the session activity reads a
        // null password in both cases.
        if (!parola.isNullOrEmpty()) {
            intent.putExtra("parola", parola)
        }
        startActivity(intent)
    }
}

/**
 * TemaCv uses Albastru as primary and secondary, and the session screen reuses these colors for
 * buttons and the selected state.
 */
val Albastru = Color(0xFF1E5EC8)
val Verde = Color(0xFF1B8A3E)
val Gri = Color(0xFF9AA3AE)
val Rosu = Color(0xFFC9302C)

@Composable
fun TemaCv(continut: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Albastru, secondary = Albastru),
        content = continut,
    )
}

@Composable
fun EcranPrincipal(cv: AplicatieCv, idInitial: String?, reincarcare: Int, laConectare: (String, String?, Boolean) -> Unit) {
    val context = LocalContext.current
    // Both application flows are collected as Compose state and passed to the connect section.
    val stareLegatura = cv.stareLegatura.collectAsState()
    val id = cv.id.collectAsState()
    // A null idInitial leaves the target-ID field empty. Otherwise the field starts with the
    // formatted id, and a later link replaces it.
    val idTinta = remember(idInitial) { mutableStateOf(idInitial?.let { IdInstanta.formateaza(it) }.orEmpty()) }
    // These are remembered without keys, so a new link or a resume does not clear the error,
    // password or control choice.
    val eroare = remember { mutableStateOf<String?>(null) }
    val parola = remember { mutableStateOf("") }
    val control = remember { mutableStateOf(true) }
    // The list is read from setari once and reread only when reincarcare changes. Edits made in
    // this screen must therefore reload it themselves.
    val recente = remember(reincarcare) { mutableStateOf(cv.setari.recente()) }
    // A non-null entry opens the rename dialog at the end of this function. numeNou holds the name
    // being typed.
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
            // When the count is zero, no warning item is added.
            val lipsa = Permisiuni.lipsa(context)
            if (lipsa > 0) {
                item { AvertismentPermisiuni(context, lipsa) }
            }
            item {
                // The connect section gets the state holders themselves, so it can write the
                // target id, error, password, control flag and recent list that this screen also
                // reads.
                with(EcranPrincipalConectare(
                    cv,
                    id,
                    stareLegatura,
                    context,
                    laConectare,
                    idTinta,
                    eroare,
                    parola,
                    control,
                    recente,
                )) { invoke() }
            }
            // LazyColumn keys must be unique, so two recent entries with the same id cannot both
            // be shown. Keying by id keeps row state with the right entry after a rename or
            // delete.
            val lista = recente.value
            items(lista.size, key = { lista[it].id }) { index ->
                ElementRecent(lista, index, deRedenumit, numeNou, idTinta)
            }
            item { with(EcranPrincipalVersiune(cv)) { invoke() } }
        }
    }
    // Tapping outside, Anulează, Salvează and Șterge all clear deRedenumit, which closes the
    // dialog.
    deRedenumit.value?.let { r ->
        AlertDialog(
            onDismissRequest = { deRedenumit.value = null },
            confirmButton = {
                TextButton({
                    // The rename uses the raw id, then the local copy is reread so the row shows
                    // the new name.
                    cv.setari.redenumeste(r.id, numeNou.value)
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
                        // A delete rereads the list the same way, so the row and its key disappear
                        // together.
                        cv.setari.sterge(r.id)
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
