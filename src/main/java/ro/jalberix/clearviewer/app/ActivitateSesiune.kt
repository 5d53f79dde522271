/*
 * Runs one remote-screen session from the requesting side. onCreate either reuses the live session
 * kept in AplicatieCv, or builds a SesiuneSolicitant from the intent, starts the session service
 * and runs the session in the application scope. It then points the view and the shared listener
 * at this activity. Session events go to the file-level ascultatorComun, which forwards them to
 * whatever AscultatorComun.curent holds, so a recreated activity picks up an ongoing session.
 * Image, cursor and monitor events go straight to VedereEcran, while Compose state is written on
 * the main thread. The key-change prompt suspends the session until the user answers in a dialog.
 */
package ro.jalberix.clearviewer.app

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import ro.jalberix.clearviewer.protocol.CursorForma
import ro.jalberix.clearviewer.protocol.CursorPozitie
import ro.jalberix.clearviewer.protocol.DrepturiSesiune
import ro.jalberix.clearviewer.protocol.HandshakeV2
import ro.jalberix.clearviewer.protocol.IdInstanta
import ro.jalberix.clearviewer.protocol.InfoMonitor
import ro.jalberix.clearviewer.protocol.Placa
import ro.jalberix.clearviewer.sesiune.AscultatorSesiune
import ro.jalberix.clearviewer.sesiune.SesiuneSolicitant
import ro.jalberix.clearviewer.sesiune.StareSesiune

// Activitatea sesiunii: afișează starea conectării (mesaj, cod, progres), apoi ecranul calculatorului,
// cu o bară plutitoare (nume, ⌨, Ctrl+Alt+Del, monitoare, Clipboard →, Touchpad, Potrivește, Deconectare).
class ActivitateSesiune : ComponentActivity() {

    /**
     * Both are set at the top of onCreate, before ascultator is registered, because its callbacks
     * use them.
     */
    private lateinit var ecran: VedereEcran
    private lateinit var app: AplicatieCv

    // starea Compose (citită de UI; actualizată din ascultator pe firul principal)
    private var stare by mutableStateOf(StareSesiune.Nepornita)
    private var mesaj by mutableStateOf("")
    /**
     * Null until the session reports a code. It is shown only while connected and never on the
     * password path.
     */
    private var cod by mutableStateOf<String?>(null)
    private var primulCadru by mutableStateOf(false)          // ascunde loading după primul cadru complet
    private var monitoare by mutableStateOf<List<InfoMonitor>>(emptyList())
    /**
     * Holds the screen number reported in InfoMonitor.ecran, not a position in monitoare.
     */
    private var monitorActiv by mutableStateOf(0)
    /**
     * Any value other than "control" hides Ctrl+Alt+Del, Touchpad and the key row.
     */
    private var drepturi by mutableStateOf("control")        // "control" permite comenzile de control
    private var bara by mutableStateOf(true)                 // visible | collapsed
    private var touchpad by mutableStateOf(false)            // mod touchpad
    private var tastatura by mutableStateOf(false)            // tastatura virtuală vizibilă
    /**
     * A copy of ecran.modificatori, taken after each change so Compose sees a new value. The
     * view's set is the source, and this copy only drives the selected look of the modifier
     * buttons.
     */
    private var modificatori by mutableStateOf<Set<Int>>(emptySet())
    /** Prompt pentru CHEIE SCHIMBATĂ: (mesaj, răspuns). Null când nu e cazul. */
    private var cheieSchimbata by mutableStateOf<Pair<String, CompletableDeferred<Boolean>>?>(null)

    /**
     * Callbacks may arrive off the main thread. State changes are posted with runOnUiThread, while
     * tiles, cursor and frame events go to the view directly.
     */
    private val ascultator = object : AscultatorSesiune {
        override fun stare(stare: StareSesiune, mesaj: String) = runOnUiThread {
            // Calculatorul se reține (ID, nume, amprentă) o dată, când sesiunea devine conectată.
            if (stare == StareSesiune.Conectata && this@ActivitateSesiune.stare != stare)
                // app.sesiune is read because the callback receives no session reference. If it is
                // null, nothing is saved.
                app.sesiune?.let { app.setari.retine(it.tinta, it.numeTinta, it.amprentaTinta) }
            this@ActivitateSesiune.stare = stare
            this@ActivitateSesiune.mesaj = mesaj
        }
        override fun codVerificare(cod: String) = runOnUiThread { this@ActivitateSesiune.cod = cod }
        override fun monitoare(lista: List<InfoMonitor>, activ: Int) {
            // Potrivește ecranul după monitorul activ (sau după primul, dacă cel activ nu e în listă).
            val m = lista.firstOrNull { it.ecran == activ } ?: lista.first()
            // The view is resized on the calling thread, and only the list and active number are
            // posted. For example, screens 0 and 1 with activ = 1 fit the view to screen 1's w and
            // h.
            ecran.monitor(m.w, m.h)
            runOnUiThread { monitoare = lista; monitorActiv = activ }
        }
        override fun placa(p: Placa) = ecran.placa(p)
        override fun cadruComplet() {
            ecran.cadruComplet()
            // The flag is checked before posting so later frames do not post again. Nothing in
            // this activity resets it to false.
            if (!primulCadru) runOnUiThread { primulCadru = true }
        }
        override fun cursor(c: CursorPozitie) = ecran.cursor(c)
        override fun formaCursor(f: CursorForma) = ecran.formaCursor(f)
        override fun clipboard(text: String) = runOnUiThread {
            // The computer's text replaces whatever the phone clipboard held.
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("ClearViewer", text))
            Toast.makeText(this@ActivitateSesiune, "Clipboardul calculatorului a fost copiat în telefon.", Toast.LENGTH_SHORT).show()
        }
        override fun informare(text: String) = runOnUiThread {
            Toast.makeText(this@ActivitateSesiune, text, Toast.LENGTH_LONG).show()
        }
        override fun drepturi(drepturi: String) = runOnUiThread { this@ActivitateSesiune.drepturi = drepturi }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as AplicatieCv
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The view may report modifier changes from its own input handling. The callback posts a
        // fresh copy of its set to the UI thread.
        ecran = VedereEcran(this).apply {
            // modificatorii s-au schimbat → reflectă-i în UI
            laModificatori = { runOnUiThread { this@ActivitateSesiune.modificatori = ecran.modificatori.toSet() } }
        }
        // Set before the session is reused or created, so its events reach this instance. This
        // replaces the listener of any older activity.
        AscultatorComun.curent = ascultator

        // Sesiunea din AplicatieCv e refolosită doar dacă nu s-a încheiat; altfel se pornește una nouă.
        var sesiune = app.sesiune
        // True only for a live session found in AplicatieCv. Such a session is the one asked for
        // an image refresh further down.
        val reluata = sesiune != null && !sesiune.stare.finala
        if (sesiune == null || sesiune.stare.finala) {
            // Without an id extra there is nothing to connect to, so the activity finishes and
            // onCreate returns at once.
            val id = intent.getStringExtra("id") ?: run { finish(); return }
            val parola = intent.getStringExtra("parola"); intent.removeExtra("parola")   // parola nu rămâne în Intent
            // The session gets ascultatorComun, not ascultator, so its events follow
            // AscultatorComun.curent to whichever activity is current. The control extra defaults
            // to true. The key-change callback drops its first argument and asks the user through
            // confirma.
            val solicitant = SesiuneSolicitant(
                app.instanta,
                id,
                if (intent.getBooleanExtra("control", true)) DrepturiSesiune.Control
                else DrepturiSesiune.Vizualizare,
                app.setari.numeAfisat,
                null,
                ascultatorComun,
                parola,
                { app.setari.amprentaRetinuta(it) },
                { _, amprenta, nume -> confirma(amprenta, nume) },
                app.setari.calitate,
                15
            )
            sesiune = solicitant
            // Storing it in AplicatieCv lets a recreated activity reuse it instead of starting a
            // second session.
            app.sesiune = solicitant
            // Pornește serviciul sesiunii.
            ServiciuSesiune.porneste(this, IdInstanta.formateaza(id))
            // Sesiunea rulează în scope-ul aplicației; la sfârșitul ei notificarea dispare.
            app.scope.launch { solicitant.ruleaza(); ServiciuSesiune.opreste(app) }
        }
        // From here on sesiune is non-null on both paths, reused or new.
        ecran.sesiune = sesiune
        // sesiune reluată: cere o reîmprospătare a imaginii
        if (reluata) sesiune.reimprospateaza()
        // State is copied from the session because events sent before this activity registered
        // never reached it.
        stare = sesiune.stare
        mesaj = sesiune.mesajStare
        cod = sesiune.codVerificare
        drepturi = sesiune.drepturi
        // A reused session's monitors are replayed through the listener so the view gets their
        // size and the bar gets the list.
        if (sesiune.monitoare.isNotEmpty()) ascultator.monitoare(sesiune.monitoare, sesiune.monitorActiv)
        // A val copy lets the Compose lambda use the session as non-null, since sesiune is a var.
        val solicitant = sesiune

        setContent {
            TemaCv { Ecran(solicitant) }
        }
    }

    override fun onDestroy() {
        // It is cleared only if it still points here, so a newer instance that has already
        // registered is not unhooked.
        if (AscultatorComun.curent === ascultator) AscultatorComun.curent = null
        // NU închide sesiunea: rămâne în AplicatieCv.
        super.onDestroy()
    }

    /** Cere utilizatorului confirmarea când cheia calculatorului s-a schimbat. */
    private suspend fun confirma(amprenta: String, nume: String?): Boolean {
        // The dialog buttons complete this deferred, and the session coroutine waits in await
        // until then.
        val c = CompletableDeferred<Boolean>()
        runOnUiThread {
            // Setting cheieSchimbata opens the dialog in Ecran. The prompt shows only the first 12
            // characters of the new fingerprint.
            cheieSchimbata = (nume ?: "Calculatorul") +
                " are altă cheie decât la ultima conectare (amprenta nouă începe cu " + amprenta.take(12) +
                "…). Continuați doar dacă știți că ClearViewer a fost reinstalat acolo." to c
        }
        return c.await()
    }

    private fun comutaTastatura() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // The flag flips first. The view takes focus before showSoftInput so the keyboard attaches
        // to it.
        tastatura = !tastatura
        if (tastatura) {
            ecran.requestFocus()
            imm.showSoftInput(ecran, InputMethodManager.SHOW_FORCED)
        } else imm.hideSoftInputFromWindow(ecran.windowToken, 0)
    }

    private fun modificator(m: Int) {
        // remove returns false when m was absent, so each tap toggles it. For example, tapping
        // Ctrl (29) twice leaves 29 out of the set.
        if (!ecran.modificatori.remove(m)) ecran.modificatori.add(m)
        modificatori = ecran.modificatori.toSet()
    }

    @Composable
    private fun Ecran(solicitant: SesiuneSolicitant) {
        // imePadding shrinks the box above the soft keyboard so the view and bars stay visible.
        Box(modifier = Modifier.fillMaxSize().background(Color(0xFF20242A)).imePadding()) {
            // Ecranul calculatorului
            AndroidView(factory = { ecran }, modifier = Modifier.fillMaxSize())

            // Loading: id / cod / mesaj, până la primul cadru complet
            if (stare != StareSesiune.Conectata || !primulCadru) {
                Column(
                    modifier = Modifier.align(Alignment.Center).fillMaxWidth().padding(24.dp)
                        .background(Color.White, RoundedCornerShape(16.dp)).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(IdInstanta.formateaza(solicitant.tinta), color = Color(0xFF5B6573), fontSize = 18.sp)
                    Spacer(Modifier.height(12.dp))
                    if (cod != null && stare == StareSesiune.Conectata && !solicitant.caleParola) {   // codul nu se afișează pe calea cu parolă
                        Text("Cod de verificare", color = Color(0xFF5B6573), fontSize = 14.sp)
                        // The null check above makes cod!! hold. The property is read again
                        // because a delegated var cannot be smart-cast.
                        Text(HandshakeV2.formateazaCod(cod!!), color = Albastru, fontSize = 44.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                    }
                    // In a final state the spinner goes away, leaving the message and the Închide
                    // button.
                    if (!stare.finala) CircularProgressIndicator(color = Albastru)
                    Spacer(Modifier.height(12.dp))
                    Text(mesaj, fontSize = 16.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    // In a final state deconecteaza is skipped and the button only closes the
                    // screen.
                    Button(onClick = { if (!stare.finala) solicitant.deconecteaza(); finish() },
                        // Rămâne ÎNTOTDEAUNA activ: albastru „Închide" când
                        // sesiunea s-a încheiat, roșu „Anulează" cât e în curs.
                        colors = ButtonDefaults.buttonColors(containerColor = if (stare.finala) Albastru else Rosu)) {
                        Text(if (stare.finala) "Închide" else "Anulează")
                    }
                }
            } else {
                // Bara plutitoare (doar cu sesiunea conectată și primul cadru primit).
                // Collapsed → doar săgeata jos.
                Column(modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                if (bara) {
                    Row(modifier = Modifier.fillMaxWidth().background(Color(0xE61B2430))
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                            .horizontalScroll(rememberScrollState()),     // scrollabil când nu încape
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // NUMELE calculatorului
                        Text(solicitant.numeTinta ?: IdInstanta.formateaza(solicitant.tinta),
                            color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(end = 6.dp))
                        // Opens or hides the soft keyboard. The second bar row depends on this
                        // flag too.
                        ButonBara("⌨") { comutaTastatura() }
                        // CTRL+ALT+DEL — DOAR la Control
                        if (drepturi == "control") {
                            ButonBara("Ctrl+Alt+Del") { solicitant.ctrlAltDel() }
                        }
                        // Monitoare (vizibil doar dacă sunt mai multe)
                        if (monitoare.size > 1) monitoare.forEach { m ->
                            ButonBara("Ecran ${m.ecran + 1}", selectat = m.ecran == monitorActiv) {
                                // monitorActiv changes locally at once, and a later monitoare
                                // event overwrites it with the session's value. For example,
                                // tapping "Ecran 2" sets 1, fits the view to that monitor's size
                                // and asks the session to switch.
                                monitorActiv = m.ecran
                                ecran.monitor(m.w, m.h)        // re-potrivire la dimensiunea noului monitor
                                solicitant.alegeMonitor(m.ecran)
                            }
                        }
                        ButonBara("Clipboard →") {            // trimite clipboardul telefonului la calculator
                            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                            // Only the first clip item is read and coerced to text. An empty
                            // clipboard or empty text sends nothing.
                            val text = cm.primaryClip?.getItemAt(0)?.coerceToText(this@ActivitateSesiune)?.toString()
                            if (!text.isNullOrEmpty()) solicitant.trimiteClipboard(text)
                        }
                        // Touchpad — DOAR la Control
                        if (drepturi == "control")
                            ButonBara(if (touchpad) "Touchpad ✓" else "Touchpad", selectat = touchpad) {
                                // The view's flag is set together with the local one, so touch
                                // handling changes mode at once.
                                touchpad = !touchpad; ecran.touchpad = touchpad
                            }
                        ButonBara("Potrivește") { ecran.potriveste() }
                        // Unlike leaving the activity, which keeps the session in AplicatieCv,
                        // this button ends the session before finishing.
                        ButonBara("Deconectare", fundal = Rosu) { solicitant.deconecteaza(); finish() }
                        ButonBara("▲") { bara = false }                    // collapse
                    }
                    // Al doilea rând al barei: modificatori (toggle) + taste speciale.
                    // Se afișează doar cu tastatura deschisă, la Control.
                    if (tastatura && drepturi == "control") RandTaste()
                } else {
                    // Collapsed: un rând doar cu săgeata de expandare, în dreapta sus
                    Box(modifier = Modifier.fillMaxWidth()) {
                        Box(modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)) {
                            // Shown only while the bar is collapsed. It brings back the full bar
                            // with its current buttons.
                            ButonBara("▼") { bara = true }
                        }
                    }
                }
                }
            }

            // Prompt CHEIE SCHIMBATĂ: buton de continuare SAU anulare.
            cheieSchimbata?.let { (intrebare, c) ->
                AlertDialog(
                    onDismissRequest = {},   // nu se închide din afară — decizia e explicită
                    confirmButton = { TextButton(onClick = { cheieSchimbata = null; c.complete(true) }) { Text("Continuă oricum") } },
                    dismissButton = { TextButton(onClick = { cheieSchimbata = null; c.complete(false) }) { Text("Anulează") } },
                    title = { Text("Cheia ecranului s-a schimbat") },
                    text = {
                        Text("$intrebare.\n\nPoate fi o deturnare (man-in-the-middle). " +
                             "Continuați DOAR dacă e sigur că utilizatorul a reinstalat ClearViewer " +
                             "pe acel ecran, și le stați față-n față.")
                    })
            }
        }
    }

    // Rândul 2 al barei plutitoare: modificatori toggle + taste speciale (scancoduri set 1; 0xE0xx = extinse)
    @Composable
    private fun RandTaste() {
        // Modifier buttons toggle the view's set through modificator, and their selected look
        // reads the copied modificatori. Every other button sends one key through ecran.tasta.
        Row(modifier = Modifier.fillMaxWidth().background(Color(0xE62A313C))
                .padding(horizontal = 6.dp, vertical = 2.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top) {
            ButonBara("Ctrl", selectat = 29 in modificatori) { modificator(29) }
            ButonBara("Alt", selectat = 56 in modificatori) { modificator(56) }
            ButonBara("Shift", selectat = 42 in modificatori) { modificator(42) }
            ButonBara("Win", selectat = 0xE05B in modificatori) { modificator(0xE05B) }
            ButonBara("Esc") { ecran.tasta(1) }
            ButonBara("Tab") { ecran.tasta(15) }
            ButonBara("←") { ecran.tasta(0xE04B) }
            ButonBara("↑") { ecran.tasta(0xE048) }
            ButonBara("↓") { ecran.tasta(0xE050) }
            ButonBara("→") { ecran.tasta(0xE04D) }
            ButonBara("Del") { ecran.tasta(0xE053) }
            ButonBara("Home") { ecran.tasta(0xE047) }
            ButonBara("End") { ecran.tasta(0xE04F) }
            ButonBara("PgUp") { ecran.tasta(0xE049) }
            ButonBara("PgDn") { ecran.tasta(0xE051) }
            // Tastele F
            for ((i, sc) in Scancoduri.f.withIndex())
                // Labels count from 1, so entry 0 of Scancoduri.f becomes F1.
                ButonBara("F${i + 1}") { ecran.tasta(sc) }
        }
    }

    @Composable
    private fun ButonBara(text: String, selectat: Boolean = false, fundal: Color = Color(0xFF3A4452), onClick: () -> Unit) {
        // selectat overrides fundal with Albastru, so a selected Deconectare button would lose its
        // red.
        TextButton(onClick = onClick, enabled = true,
            modifier = Modifier.background(if (selectat) Albastru else fundal, RoundedCornerShape(6.dp))
                .height(36.dp)) {
            Text(text, fontSize = 14.sp, color = Color.White)
        }
    }
}

/**
 * Ascultator care transmite evenimentele sesiunii catre ascultatorul curent
 * din [AscultatorComun], daca exista unul.
 */
private val ascultatorComun = object : AscultatorSesiune {
    override fun stare(stare: StareSesiune, mesaj: String) {
        // Each method reads curent at call time. Events arriving while no activity is registered
        // are dropped, and the next activity reads the session's own fields instead.
        AscultatorComun.curent?.stare(stare, mesaj)
    }

    override fun codVerificare(cod: String) {
        AscultatorComun.curent?.codVerificare(cod)
    }

    override fun monitoare(lista: List<InfoMonitor>, activ: Int) {
        AscultatorComun.curent?.monitoare(lista, activ)
    }

    override fun placa(p: Placa) {
        // Image tiles are dropped the same way while nothing is registered, which is why a reused
        // session is asked to refresh its image.
        AscultatorComun.curent?.placa(p)
    }

    override fun cadruComplet() {
        AscultatorComun.curent?.cadruComplet()
    }

    override fun cursor(c: CursorPozitie) {
        AscultatorComun.curent?.cursor(c)
    }

    override fun formaCursor(f: CursorForma) {
        AscultatorComun.curent?.formaCursor(f)
    }

    override fun clipboard(text: String) {
        AscultatorComun.curent?.clipboard(text)
    }

    override fun informare(text: String) {
        AscultatorComun.curent?.informare(text)
    }

    override fun drepturi(drepturi: String) {
        AscultatorComun.curent?.drepturi(drepturi)
    }
}
