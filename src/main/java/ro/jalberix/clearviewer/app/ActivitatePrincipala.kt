package ro.jalberix.clearviewer.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import ro.jalberix.clearviewer.protocol.IdInstanta

/**
 * Activitatea principala: afiseaza ecranul principal si porneste sesiunile.
 */
class ActivitatePrincipala : ComponentActivity() {

    // Id-ul primit printr-o legatura (ultimul segment din URI), daca e valid.
    private val idDinLegatura = mutableStateOf<String?>(null)

    // Incrementat la fiecare onResume; trimis ecranului principal ca sa se reimprospateze.
    private val reincarcare = mutableStateOf(0)

    override fun onResume() {
        super.onResume()
        // Changes on every resume, including return from another activity, so the main screen
        // receives a new value to react to.
        reincarcare.value++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        idDinLegatura.value = idDin(intent)
        val cv = application as AplicatieCv
        // La prima pornire, daca lipsesc permisiuni, se deschide configurarea.
        if (savedInstanceState == null && !cv.setari.configurareVazuta && Permisiuni.lipsa(this) > 0) {
            startActivity(Intent(this, ActivitateConfigurare::class.java))
        }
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
        // A later link replaces the id, and a link without a valid last segment resets it to null.
        idDinLegatura.value = idDin(intent)
    }

    private fun idDin(i: Intent?): String? =
        i?.data?.lastPathSegment?.takeIf { IdInstanta.eId(it) }

    /** Porneste sesiunea catre [id]; parola se trimite doar daca nu e goala. */
    private fun conecteaza(id: String, parola: String?, control: Boolean) {
        val intent = Intent(this, ActivitateSesiune::class.java)
        intent.putExtra("id", id)
        intent.putExtra("control", control)
        // An empty password is left out, so the session sees the same missing extra as for null.
        if (!parola.isNullOrEmpty()) {
            intent.putExtra("parola", parola)
        }
        startActivity(intent)
    }
}
