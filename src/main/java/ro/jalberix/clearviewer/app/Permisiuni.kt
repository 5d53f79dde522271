/*
 * Checks three things: the notification permission, the battery-optimisation exemption, and
 * whether ServiciuAccesibilitate is enabled. It also counts how many of these three are missing.
 */
package ro.jalberix.clearviewer.app

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/** Verifică permisiunile de care are nevoie aplicația. */
object Permisiuni {
    /**
     * Before Android 13 there is no runtime notification permission, so the check counts it as
     * granted.
     */
    fun notificari(ctx: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    fun baterie(ctx: Context): Boolean =
        ctx.getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(ctx.packageName)

    fun accesibilitate(ctx: Context): Boolean {
        val serviciu = ComponentName(ctx, ServiciuAccesibilitate::class.java)
        // The setting holds flattened component names separated by colons; a null value becomes
        // empty and matches nothing.
        val pornite = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
        // Names are compared as ComponentName values, so the short and the full class form of the
        // same service both match.
        return pornite.split(':').any { ComponentName.unflattenFromString(it) == serviciu }
    }

    /** Câte dintre cele trei lipsesc. */
    fun lipsa(ctx: Context): Int = listOf(notificari(ctx), baterie(ctx), accesibilitate(ctx)).count { !it }
}
