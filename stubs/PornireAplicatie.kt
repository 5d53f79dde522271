// Pornește aplicația sub Robolectric (gazda ei aici; nu face parte din aplicație): deschide
// ActivitatePrincipala cu AplicatieCv-ul proiectului, îndreptată spre releul dat prin
// -Dclearviewer.releu, tipărește textele ecranului principal și salvează o captură.
package standin

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ro.jalberix.clearviewer.app.ActivitatePrincipala

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class PornireAplicatie {
    @get:Rule val rule = createAndroidComposeRule<ActivitatePrincipala>()

    @Test fun ecranulPrincipal() {
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Conectat la server").fetchSemanticsNodes().isNotEmpty() }
        val texte = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { radacina ->
            generateSequence(listOf(radacina)) { n -> n.flatMap { it.children }.ifEmpty { null } }.flatten()
                .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }.toList()
        }
        texte.forEach { println("ecran: $it") }
        val v = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { v.draw(Canvas(bmp)) }
        val f = File("target/ecran-principal.png")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("captura: ${f.absolutePath}")
    }
}
