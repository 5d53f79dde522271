/*
 * Renders the main screen block inside a parent column: this phone's ID, a coloured dot and label
 * for the server connection, buttons to copy or share the ID, and the short fingerprint from
 * app.identitate. The ID and connection state arrive as Compose State objects, so reading their
 * values here makes the block recompose whenever they change. While the ID is still null, a
 * placeholder is shown and both buttons are disabled.
 */
package ro.jalberix.clearviewer.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.jalberix.clearviewer.protocol.IdInstanta
import ro.jalberix.clearviewer.sesiune.StareInstanta

/**
 * Blocul principal al ecranului: ID-ul propriu, starea legăturii cu serverul,
 * comenzile de copiere și partajare și amprenta telefonului.
 */
@Composable
internal fun ColumnScope.EcranPrincipalContinut(
    app: AplicatieCv,
    idPropriu: State<String?>,
    legatura: State<Pair<StareInstanta, String?>>,
    ctx: Context,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
        Text("ACEST TELEFON", color = Color(0xFF5B6573), fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        // Until an ID is known, a row of dashes stands in for the formatted ID.
        Text(
            idPropriu.value?.let { IdInstanta.formateaza(it) } ?: "— — —",
            color = Color(0xFF1B2430), fontSize = 34.sp, fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the state half of the pair is read; the nullable string beside it is not used
            // by this block.
            val stare = legatura.value.first
            // Because the when is used as a value, it must cover every StareInstanta case, so
            // adding a state means adding a colour and label here.
            val (cLeg, textLeg) = when (stare) {
                StareInstanta.Conectat -> Verde to "Conectat la server"
                StareInstanta.SeConecteaza -> Color(0xFFE08A00) to "Se conectează…"
                StareInstanta.Deconectat -> Gri to "Fără legătură cu serverul"
            }
            Box(Modifier.size(10.dp).background(cLeg, CircleShape))
            Spacer(Modifier.width(8.dp))
            Text(textLeg, color = Color(0xFF5B6573), fontSize = 14.sp)
        }

        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.Top) {
            // The clipboard receives the raw ID value, not the formatted form shown above or sent
            // by the share button.
            TextButton(
                onClick = {
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("ID ClearViewer", idPropriu.value))
                },
                enabled = idPropriu.value != null,
            ) { Text("Copiază ID", fontSize = 14.sp) }

            TextButton(
                onClick = { partajeazaId(ctx, idPropriu) },
                enabled = idPropriu.value != null,
            ) { Text("Trimite ID", fontSize = 14.sp) }
        }

        // The fingerprint is read directly from app.identitate and is not a State, so this line
        // does not recompose when it changes.
        Text(
            "Amprenta acestui telefon: ${app.identitate.amprentaScurta}",
            color = Color(0xFF8A94A3), fontSize = 12.sp,
        )
    }
}

/**
 * Builds a plain-text ACTION_SEND intent carrying the formatted ID and wraps it in a system
 * chooser, so the user picks the receiving app each time.
 */
private fun partajeazaId(ctx: Context, idPropriu: State<String?>) {
    val trimite = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(
            Intent.EXTRA_TEXT,
            "ID-ul meu ClearViewer: " + IdInstanta.formateaza(idPropriu.value),
        )
    }
    ctx.startActivity(Intent.createChooser(trimite, "Trimite ID-ul"))
}
