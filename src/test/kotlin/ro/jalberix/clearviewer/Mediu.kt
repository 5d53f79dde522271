package ro.jalberix.clearviewer

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import ro.jalberix.clearviewer.sesiune.ConfigReleu
import standin.CalculatorStandin
import standin.ReleuStandin

/** Releul și calculatorul stand-in pe 127.0.0.1, cu aplicația îndreptată spre releu. */
object Mediu {
    /**
     * Started lazily on first access. Its URL is put into the clearviewer.releu system property
     * before any caller gets the relay back.
     */
    val releu: ReleuStandin by lazy { ReleuStandin(timeoutCerereMs = 3_000).porneste().also { System.setProperty("clearviewer.releu", it.url) } }
    val config: ConfigReleu get() = ConfigReleu(adresa = releu.url, permiteFaraTls = true)

    fun calculator(refuza: String? = null, parola: String? = null, stopDupaMs: Long? = null, acceptaDupaMs: Long = 0,
                   confirmaDupaMs: Long = 0): CalculatorStandin {
        val c = CalculatorStandin(config, refuza, parola, stopDupaMs, acceptaDupaMs, confirmaDupaMs).porneste()
        asteapta { c.id != null }
        return c
    }

    /**
     * Polls cond every 20 ms and throws IllegalStateException once ms has passed. With the default
     * 10 000 ms that is roughly 500 polls.
     */
    fun asteapta(ms: Long = 10_000, cond: () -> Boolean) {
        val pana = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < pana) { "conditie neindeplinita in $ms ms" }
            Thread.sleep(20)
        }
    }
}

fun ComposeTestRule.asteaptaText(text: String, ms: Long = 15_000) =
    waitUntil(ms) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
