/*
 * Composes the last line of the main lazy list: a 24 dp gap, then a small grey text with the
 * version read from AplicatieCv.versiune.
 */
package ro.jalberix.clearviewer.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Linia mică, gri, cu versiunea aplicației ([AplicatieCv.versiune]).
 */
internal class EcranPrincipalVersiune(private val app: AplicatieCv) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Spacer(modifier = Modifier.height(24.dp))
        // The 24 dp bottom padding leaves space below this last item so the text does not touch
        // the end of the list.
        Text(
            text = "ClearViewer ${app.versiune} · Jalberix",
            color = Color(0xFF8A94A3),
            fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 24.dp),
        )
    }
}
