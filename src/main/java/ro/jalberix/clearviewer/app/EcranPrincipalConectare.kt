/*
 * Composes one item of a lazy list as a fixed vertical sequence: a white rounded card with
 * EcranPrincipalContinut, a second card with the ColoanaConectare form, then the "RECENTE" heading
 * and, when there are no recents, a hint text. The class keeps no state of its own. It only holds
 * the states and callbacks it was given and passes them through unchanged. Because invoke reads
 * recente.value while composing, the hint appears or disappears when that list changes.
 */
package ro.jalberix.clearviewer.app

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.jalberix.clearviewer.sesiune.StareInstanta

/**
 * Elementul din lista lazy a lui [EcranPrincipal] cu cardul propriu, formularul
 * de conectare și titlul secțiunii „RECENTE" (cu mesajul pentru lista goală).
 */
internal class EcranPrincipalConectare(
    private val app: AplicatieCv,
    private val idPropriu: State<String?>,
    private val legatura: State<Pair<StareInstanta, String?>>,
    private val ctx: Context,
    private val laConectare: (String, String?, Boolean) -> Unit,
    private val idTinta: MutableState<String>,
    private val eroare: MutableState<String?>,
    private val parola: MutableState<String>,
    private val control: MutableState<Boolean>,
    private val recente: MutableState<List<Recent>>,
) {
    /**
     * As an operator extension on LazyItemScope, this can only be called where a LazyItemScope
     * receiver is in scope, such as inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Spacer(modifier = Modifier.height(16.dp))
        Card(
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            // App, own ID, link state and context go through unchanged, so what this card shows is
            // decided entirely by EcranPrincipalContinut.
            EcranPrincipalContinut(app = app, idPropriu = idPropriu, legatura = legatura, ctx = ctx)
        }
        Spacer(modifier = Modifier.height(16.dp))

        Card(
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            // The caller's MutableState objects are handed over as they are, so anything
            // ColoanaConectare writes into them stays with the caller, and laConectare is passed
            // on untouched.
            ColoanaConectare(
                idPropriu = idPropriu,
                idTinta = idTinta,
                eroare = eroare,
                parola = parola,
                control = control,
                laConectare = laConectare,
            )
        }
        Spacer(modifier = Modifier.height(18.dp))
        Text(
            "RECENTE",
            color = Color(0xFF5B6573),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(modifier = Modifier.height(6.dp))

        // Fără recente: doar un text explicativ în locul listei.
        if (recente.value.isEmpty()) {
            // Only the emptiness of recente is checked here, and no recent entries are drawn by
            // this item.
            Text(
                "Calculatoarele la care vă conectați apar aici.",
                color = Color(0xFF8A94A3),
                fontSize = 14.sp,
            )
        }
    }
}
