/*
 * Renders the panel where the user types another computer's ID and an optional session password,
 * picks control or view-only mode, and connects. Every input is a MutableState owned by the
 * caller, so typed values survive recomposition and the caller can reset them. Pressing the button
 * runs the local conectare helper. It either writes a message into eroare and stops, or calls
 * laConectare with the normalized ID, the password or null, and the mode flag.
 */
package ro.jalberix.clearviewer.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.jalberix.clearviewer.protocol.IdInstanta

@Composable
internal fun ColumnScope.ColoanaConectare(
    idPropriu: State<String?>,
    laConectare: (String, String?, Boolean) -> Unit,
    idTinta: MutableState<String>,
    eroare: MutableState<String?>,
    parola: MutableState<String>,
    control: MutableState<Boolean>,
) {
    // Checks run in a fixed order. Normalization comes first, so the self-check compares the
    // normalized form with idPropriu. A null idPropriu never matches, so the call goes through.
    fun conectare() {
        // Any exception from normalizeaza is shown as the nine-digit message, and the typed text
        // stays in the field for correction.
        val t = try { IdInstanta.normalizeaza(idTinta.value) }
        catch (e: Exception) { eroare.value = "ID-ul trebuie să aibă 9 cifre."; return }
        if (t == idPropriu.value) { eroare.value = "Acesta este ID-ul acestui telefon."; return }
        // The password field is cleared before the value is handed over.
        val p = parola.value
        parola.value = ""
        // An empty password is passed as null rather than an empty string. control.value true
        // requests control and false requests view-only.
        laConectare(t, p.ifEmpty { null }, control.value)
    }

    Column(Modifier.fillMaxWidth().padding(18.dp)) {
        Text("CONECTEAZĂ-TE LA ALT CALCULATOR",
            color = Color(0xFF5B6573), fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(10.dp))
        // Only digits and spaces are kept, capped at 11 characters, so "123 456 789" fits exactly.
        // Any edit also clears a previous error.
        OutlinedTextField(
            value = idTinta.value,
            onValueChange = {
                idTinta.value = it.filter { c -> c.isDigit() || c == ' ' }.take(11)
                eroare.value = null
            },
            label = { Text("ID calculator (9 cifre)") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        // Pasted or typed text beyond 128 characters is cut off by take(128).
        OutlinedTextField(
            value = parola.value,
            onValueChange = { parola.value = it.take(128) },
            label = { Text("Parolă sesiune (3–128 caractere)") },
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        Spacer(Modifier.height(6.dp))
        // The radio buttons and their labels write the same flag, so tapping the text also
        // switches the mode.
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = control.value, onClick = { control.value = true })
            Text("Control", Modifier.clickable { control.value = true })
            Spacer(Modifier.width(12.dp))
            RadioButton(selected = !control.value, onClick = { control.value = false })
            Text("Doar vizualizare", Modifier.clickable { control.value = false })
        }
        // The error line is shown only while eroare is non-null.
        eroare.value?.let { Text(it, color = Rosu, fontSize = 14.sp) }
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = { conectare() },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Albastru),
        ) { Text("Conectează") }
    }
}
