/*
 * Shows a tinted card that states how many permissions are missing; a tap anywhere on it starts
 * ActivitateConfigurare from the given context.
 */
package ro.jalberix.clearviewer.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Avertismentul ecranului principal când lipsesc permisiuni; deschide configurarea. */
@Composable
fun AvertismentPermisiuni(context: Context, lipsa: Int) {
    // Padding before the background sets the outer gap, and padding after clickable lies inside
    // the card, so the whole tinted area reacts to a touch.
    Column(
        Modifier.padding(top = 16.dp).fillMaxWidth()
            .background(Color(0xFFFFF4E0), RoundedCornerShape(14.dp))
            .clickable { context.startActivity(Intent(context, ActivitateConfigurare::class.java)) }
            .padding(16.dp),
    ) {
        // The singular form is used only when exactly one is missing; for example, lipsa 3 gives
        // "Lipsesc 3 permisiuni".
        Text(if (lipsa == 1) "Lipsește o permisiune" else "Lipsesc $lipsa permisiuni",
            color = Color(0xFF8A4B00), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("Atingeți pentru configurare.", color = Color(0xFF5B6573), fontSize = 13.sp)
    }
}
