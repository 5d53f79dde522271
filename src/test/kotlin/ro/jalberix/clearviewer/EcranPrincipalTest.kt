/*
 * Robolectric tests of the main and configuration screens, driven through Compose semantics
 * against the relay prepared by Mediu. Each test launches activities with ActivityScenario and
 * reads the activities they started from Robolectric's shadow. The tests check the ID, the stored
 * identity, the connect form, the recent entries and the permission steps. After each test, the
 * application scope is cancelled so the instance loop stops, and every scenario is closed.
 */
package ro.jalberix.clearviewer

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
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
import ro.jalberix.clearviewer.app.Permisiuni
import ro.jalberix.clearviewer.app.ServiciuAccesibilitate
import ro.jalberix.clearviewer.app.amprentaScurta
import ro.jalberix.clearviewer.protocol.Chei
import ro.jalberix.clearviewer.protocol.IdInstanta
import ro.jalberix.clearviewer.protocol.JwkP256

@RunWith(RobolectricTestRunner::class)
class EcranPrincipalTest {
    /**
     * Touches Mediu.releu once, before any test runs.
     */
    companion object { @JvmStatic @BeforeClass fun releu() { Mediu.releu } }

    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so each test reads the application that is current for it.
     */
    private val app get() = ApplicationProvider.getApplicationContext<AplicatieCv>()
    private val scenarii = ArrayList<ActivityScenario<*>>()

    @After fun opreste() { app.scope.cancel(); scenarii.forEach { it.close() } }

    /**
     * onActivity runs the block on the main thread before it returns, so a is already set when it
     * is returned.
     */
    private inline fun <reified A : Activity> deschide(i: Intent = Intent(app, A::class.java)): A {
        var a: A? = null
        scenarii.add(ActivityScenario.launch<A>(i).onActivity { a = it })
        return a!!
    }

    /**
     * Waits until the screen shows the connection; the ID is copied on Conectat, so it is non-null
     * here.
     */
    private fun id(): String { rule.asteaptaText("Conectat la server"); return app.id.value!! }
    /**
     * Each call removes the intent it returns, so two calls in a row see two different starts; it
     * returns null when none is left.
     */
    private fun pornita(a: Activity): Intent? = shadowOf(a).nextStartedActivity
    private fun apasa(text: String) = rule.onNodeWithText(text).performClick()

    @Config(qualifiers = "w400dp-h1600dp")
    @Test fun afiseazaIdulStareaAmprentaSiVersiuneaIarIdulSeCopiazaSiSeTrimite() {
        val a = deschide<ActivitatePrincipala>()
        val id = id()
        rule.onNodeWithText(IdInstanta.formateaza(id)).assertExists()
        rule.onNodeWithText("Amprenta acestui telefon: ${app.identitate.amprentaScurta}").assertExists()
        // Depends on the build's version name.
        rule.onNodeWithText("ClearViewer 1.1.2 · Jalberix").assertExists()
        // Cheia păstrată în preferințe (din care repornirea reface același ID) e cea folosită.
        val sp = app.getSharedPreferences("identitate", Context.MODE_PRIVATE)
        // A signature made with the stored private key verifies with the live public key only if
        // the stored pair is the pair in use.
        val pastrata = Chei.perecheDinJwk(JwkP256(sp.getString("x", null)!!, sp.getString("y", null)!!, sp.getString("d", null)))
        assertTrue(Chei.verificaSemnatura(app.identitate.publicaRaw, Chei.semneaza(pastrata.private, byteArrayOf(1)), byteArrayOf(1)))
        // La prima pornire, cu permisiuni lipsă, se deschide configurarea; avertismentul o redeschide.
        assertEquals(ActivitateConfigurare::class.java.name, pornita(a)!!.component!!.className)
        // Under Robolectric all three checks fail at first, hence 3.
        apasa("Lipsesc 3 permisiuni")
        assertEquals(ActivitateConfigurare::class.java.name, pornita(a)!!.component!!.className)

        apasa("Copiază ID")
        // The clipboard holds the bare digits, not the grouped form.
        assertEquals(id, (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        apasa("Trimite ID")
        val alegere = pornita(a)!!
        assertEquals(Intent.ACTION_CHOOSER, alegere.action)
        @Suppress("DEPRECATION")
        val trimite = alegere.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text carries the grouped form of the ID.
        assertEquals("ID-ul meu ClearViewer: ${IdInstanta.formateaza(id)}", trimite.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Config(qualifiers = "w400dp-h1600dp")
    @Test fun formularulRespingeIdGresitSiPropriuSiPornesteSesiunea() {
        // Marking configuration as seen means no activity is started by itself.
        app.setari.configurareVazuta = true
        val a = deschide<ActivitatePrincipala>()
        val id = id()
        assertNull(pornita(a))
        val camp = rule.onNodeWithText("ID calculator (9 cifre)")
        // Five digits fail the length check.
        camp.performTextInput("12345")
        apasa("Conectează")
        rule.onNodeWithText("ID-ul trebuie să aibă 9 cifre.").assertExists()
        // This phone's own ID is refused, and no session starts.
        camp.performTextClearance(); camp.performTextInput(IdInstanta.formateaza(id))
        apasa("Conectează")
        rule.onNodeWithText("Acesta este ID-ul acestui telefon.").assertExists()
        assertNull(pornita(a))

        // Spaces are accepted; the extra carries only the digits.
        camp.performTextClearance(); camp.performTextInput("123 456 789")
        rule.onNodeWithText("Parolă sesiune (3–128 caractere)").performTextInput("secret")
        apasa("Doar vizualizare")
        apasa("Conectează")
        val i = pornita(a)!!
        assertEquals(ActivitateSesiune::class.java.name, i.component!!.className)
        // View-only with a password gives control false; the default of true in the lookup proves
        // the extra was set.
        assertEquals(listOf("123456789", "secret", false), listOf(i.getStringExtra("id"), i.getStringExtra("parola"), i.getBooleanExtra("control", true)))
        apasa("Control")
        apasa("Conectează")
        val fara = pornita(a)!!
        // The second connection, with Control chosen, carries no password extra and has control
        // true.
        assertFalse(fara.hasExtra("parola"))
        assertTrue(fara.getBooleanExtra("control", false))
    }

    @Test fun legaturaCompleteazaCampulId() {
        deschide<ActivitatePrincipala>(Intent(Intent.ACTION_VIEW, Uri.parse("clearviewer://id/123456789"), app, ActivitatePrincipala::class.java))
        rule.onNodeWithText("123 456 789").assertExists()
    }

    @Test fun recenteleCompleteazaIdulSeRedenumescSiSeSterg() {
        app.setari.configurareVazuta = true
        // Seeds one recent entry named Birou.
        app.setari.retine("123456789", "Birou", "ab")
        deschide<ActivitatePrincipala>()
        // Fără calificative de mărime: dialogul cu câmp text îngheață altfel sub Robolectric (robolectric#8460).
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Birou"))
        apasa("Birou")
        // Two matches: the filled field and the entry's subtitle.
        rule.onAllNodesWithText("123 456 789").assertCountEquals(2)
        rule.onNodeWithText("Birou").performSemanticsAction(SemanticsActions.OnLongClick)
        // The long press opened the rename dialog; its text field is found by the current name and
        // its text replaced.
        rule.onNode(hasSetTextAction() and hasText("Birou")).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("Acasă")) }
        apasa("Salvează")
        rule.onNodeWithText("Acasă").assertExists()
        // The new name is stored, not only shown.
        assertEquals("Acasă", app.setari.recente().single().nume)
        rule.onNodeWithText("Acasă").performSemanticsAction(SemanticsActions.OnLongClick)
        apasa("Șterge")
        // After deletion, the empty-list hint shows and storage is empty.
        rule.onNodeWithText("Calculatoarele la care vă conectați apar aici.").assertExists()
        assertTrue(app.setari.recente().isEmpty())
    }

    @Config(qualifiers = "w400dp-h1600dp")
    @Test fun configurareaArataFiecarePasSiDeschidePaginileDeSetari() {
        val a = deschide<ActivitateConfigurare>()
        // Opening configuration marks it as seen.
        assertTrue(app.setari.configurareVazuta)
        rule.onAllNodesWithText("Lipsește").assertCountEquals(3)
        apasa("Permite")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pornita(a)!!.action)
        apasa("Deschide Accesibilitate")
        assertEquals(Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS, pornita(a)!!.action)
        apasa("Deschide Informații aplicație")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pornita(a)!!.action)

        // Grants all three, so that Permisiuni reports nothing missing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, ServiciuAccesibilitate::class.java).flattenToString())
        // Passing through STARTED back to RESUMED makes the screen read the permissions again.
        scenarii.single().moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.onAllNodesWithText("Pornit").assertCountEquals(3)
        rule.onNodeWithText("GATA — toate permisiunile sunt date").assertExists()
        // The shared counter agrees with the screen.
        assertEquals(0, Permisiuni.lipsa(app))
    }
}
