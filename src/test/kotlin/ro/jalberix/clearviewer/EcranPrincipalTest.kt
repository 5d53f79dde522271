package ro.jalberix.clearviewer

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ro.jalberix.clearviewer.app.ActivitateConfigurare
import ro.jalberix.clearviewer.app.ActivitatePrincipala
import ro.jalberix.clearviewer.app.ActivitateSesiune
import ro.jalberix.clearviewer.app.AplicatieCv
import ro.jalberix.clearviewer.app.amprentaScurta
import ro.jalberix.clearviewer.protocol.IdInstanta

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class EcranPrincipalTest {
    companion object { @JvmStatic @BeforeClass fun releu() { Mediu.releu } }

    @get:Rule val rule = createAndroidComposeRule<ActivitatePrincipala>()
    private val app get() = rule.activity.application as AplicatieCv

    @After fun opreste() = app.scope.cancel()

    private fun id(): String { rule.asteaptaText("Conectat la server"); return app.id.value!! }

    @Test fun afiseazaIdulStareaAmprentaSiVersiunea() {
        val id = id()
        rule.onNodeWithText(IdInstanta.formateaza(id)).assertExists()
        rule.onNodeWithText("Amprenta acestui telefon: ${app.identitate.amprentaScurta}").assertExists()
        rule.onNodeWithText("ClearViewer 1.1.2 · Jalberix").assertExists()
    }
}
