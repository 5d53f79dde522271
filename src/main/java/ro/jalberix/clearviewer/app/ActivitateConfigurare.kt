/*
 * Shows a setup checklist for three grants (notifications, a battery-optimization exemption and
 * the app's accessibility service) and opens the matching system page for each. Every page is
 * opened through deschide, which falls back to a broader page or gives up silently. Ecran reads
 * the grant states from Permisiuni on each composition. onResume bumps a Compose state counter, so
 * returning from a settings page recomposes the screen and re-reads them. The final button only
 * closes the screen; its colour and label show whether all three are granted.
 */
package ro.jalberix.clearviewer.app

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Ecranul de configurare: enumeră permisiunile necesare, deschide direct pagina
 * fiecăreia și verifică singur ce e pornit. Butonul de final devine verde când
 * toate sunt date.
 */
class ActivitateConfigurare : ComponentActivity() {

    /**
     * The number itself means nothing; Ecran reads it only so that each change invalidates the
     * composition and runs the grant checks again.
     */
    private var recompunere by mutableIntStateOf(0)

    override fun onResume() {
        super.onResume()
        recompunere++   // re-verifică tot la revenirea din pagina fiecărei setări
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as AplicatieCv).setari.configurareVazuta = true
        // The line before marks setup as seen each time this activity is created, whether or not
        // anything is granted.
        setContent { TemaCv { Ecran() } }
    }

    // ── Pornirea setărilor, cu rezervă dacă aparatul n-are pagina exactă ─────

    private fun deschide(i: Intent, rezerva: Intent? = null) {
        // Any exception from the first start, such as no activity resolving the intent, triggers
        // the fallback; a missing or failing fallback is swallowed, so the tap does nothing.
        try {
            startActivity(i)
        } catch (e: Exception) {
            try {
                rezerva?.let { startActivity(it) }
            } catch (e: Exception) {
                /* nicio pagină potrivită pe acest aparat */
            }
        }
    }

    /** Cere permisiunea de notificări. Dacă a mai fost cerută și Android nu mai
     *  afișează dialogul, deschide direct pagina de notificări a aplicației. */
    private fun cereNotificari() {
        // Below Android 13 nothing is requested here and ceruteDeja stays false, so the tap opens
        // nothing and only writes the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // shouldShowRequestPermissionRationale is false both before the first request and after
        // further dialogs are blocked; the stored notifCerute flag tells the two cases apart.
        val ceruteDeja = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
        val sp = getSharedPreferences("clearviewer", Context.MODE_PRIVATE)
        // Example: on the first tap the flag is false, so only the system dialog appears; after
        // repeated denials the rationale is false and the flag is true, so the app's notification
        // page opens as well.
        if (ceruteDeja && sp.getBoolean("notifCerute", false)) {
            deschide(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            )
        }
        // The flag is written after the check, so the very first tap can never jump to the
        // settings page.
        sp.edit().putBoolean("notifCerute", true).apply()
    }

    private fun cereBaterie() {
        // Asks for this package's exemption directly; if that screen can't start, the general
        // optimization list opens instead.
        deschide(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")),
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        )
    }

    private fun cereAccesibilitate() {
        val generala = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        // The details page needs Android 12 and is keyed by the flattened component name of
        // ServiciuAccesibilitate; if it fails to open, the general accessibility list is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+: pagina de detalii a serviciului nostru
            val avansata = Intent(Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS).putExtra(
                Intent.EXTRA_COMPONENT_NAME,
                ComponentName(this, ServiciuAccesibilitate::class.java).flattenToString()
            )
            deschide(avansata, rezerva = generala)
        } else {
            deschide(generala)
        }
    }

    /** Pagina Informații aplicație, de unde se pot permite setările restricționate. */
    private fun detaliiAplicatie() {
        // No fallback is given; if this page can't open, the tap is ignored.
        deschide(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName"))
        )
    }

    // ── Ecranul ─────────────────────────────────────────────────────────────

    @Composable
    fun Ecran() {
        recompunere // citit aici → se recompune la fiecare onResume
        // These checks are not remembered, so each recomposition reflects the current system
        // state.
        val notif = Permisiuni.notificari(this)
        val bat = Permisiuni.baterie(this)
        val acc = Permisiuni.accesibilitate(this)
        // totul is true only when all three grants are present.
        val totul = notif && bat && acc

        Column(
            Modifier.fillMaxSize().background(Color(0xFFF5F7FA))
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Configurare ClearViewer", fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold)
            Text("Android nu permite ca aceste permisiuni să fie date automat la " +
                "instalare. Apăsați pe fiecare pas o singură dată; aplicația " +
                "verifică singură ce e pornit.", color = Color(0xFF5B6573), fontSize = 14.sp)

            Pas(1, "Notificări",
                "Vedeți oricând când cineva e conectat și îl puteți opri din notificare.",
                notif, "Permite notificările") { cereNotificari() }
            Pas(2, "Fără restricții de baterie",
                "Telefonul nu mai închide legătura cu serverul când aplicația e în " +
                        "fundal.", bat, "Permite") { cereBaterie() }
            Pas(3, "Control de la distanță (Accesibilitate)",
                "Necesar ca persoana de la calculator să poată atinge și scrie pe " +
                "telefon. Fără el, doar vede ecranul.\nÎn pagina care se " +
                "deschide: Aplicații instalate → „ClearViewer – control de la " +
                "distanță” → comutatorul pe Pornit → Permite.", acc, "Deschide Accesibilitate") { cereAccesibilitate() }

            // Comutatorul Accesibilității poate fi blocat („Setare restricționată”);
            // se arată calea de deblocare din Informații aplicație.
            if (!acc) {
                // This hint and its button show only while the accessibility service is off.
                Text("Comutatorul e gri („Setare restricționată”)? Deschideți " +
                    "Informații aplicație → ⋮ (sus, dreapta) → „Permite setările " +
                    "restricționate”, apoi reveniți la pasul 3.",
                    color = Color(0xFF8A94A3), fontSize = 13.sp)
                androidx.compose.material3.TextButton(onClick = { detaliiAplicatie() }) { Text("Deschide Informații aplicație") }
            }
            // Screen capture has no step and no state check; it is only explained.
            Text("Captura ecranului o cere Android la fiecare conectare („Partajați " +
                "ecranul cu ClearViewer?” → Tot ecranul → Începeți) și nu poate " +
                "fi dată dinainte.", color = Color(0xFF8A94A3), fontSize = 13.sp)

            Spacer(Modifier.height(4.dp))
            // Closes the screen whether or not everything is granted; totul changes only the
            // colour and the label.
            Button(
                onClick = { finish() },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (totul) Verde else Albastru)
            ) { Text(if (totul) "GATA — toate permisiunile sunt date"
            else "Porniți totul mai întâi") }
        }
    }

    /**
     * Renders one step card; bifat swaps the step number for a check mark and the status text from
     * Lipsește to Pornit.
     */
    @Composable
    private fun Pas(
        n: Int, titlu: String, explicatie: String, bifat: Boolean,
        etichetaButon: String, laApasare: () -> Unit
    ) {
        Column(
            Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp))
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (bifat) "✓" else "$n", color = if (bifat) Verde else Albastru,
                    fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(10.dp))
                Text(titlu, Modifier.weight(1f), fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold)
                Text(if (bifat) "Pornit" else "Lipsește",
                    color = if (bifat) Verde else Rosu, fontSize = 13.sp)
            }
            Spacer(Modifier.height(6.dp))
            Text(explicatie, color = Color(0xFF5B6573), fontSize = 14.sp)
            // The action button exists only while the step is missing, so a granted step can't be
            // triggered again from here.
            if (!bifat) {
                Spacer(Modifier.height(10.dp))
                OutlinedButton(onClick = laApasare, modifier = Modifier.fillMaxWidth()) {
                    Text(etichetaButon)
                }
            }
        }
    }
}
