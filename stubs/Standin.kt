// Pornește stand-in-urile (releul și calculatorul) pe această mașină; nu face parte din aplicație.
// Argumente: PORT [--parola P] [--refuza MOTIV] [--stop SECUNDE]
package standin

import ro.jalberix.clearviewer.sesiune.ConfigReleu

fun main(args: Array<String>) {
    fun optiune(n: String) = args.indexOf(n).takeIf { it >= 0 }?.let { args[it + 1] }
    val releu = ReleuStandin().porneste(args.firstOrNull()?.toIntOrNull() ?: 8765)
    println("releu: ${releu.url} (aplicatia: -Dclearviewer.releu=${releu.url})")
    CalculatorStandin(ConfigReleu(adresa = releu.url, permiteFaraTls = true), refuza = optiune("--refuza"),
        parola = optiune("--parola"), stopDupaMs = optiune("--stop")?.toLong()?.times(1000)).porneste()
    Thread.currentThread().join()
}
