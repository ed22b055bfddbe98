/*
 * Exposes language switching as a no-argument callback that forwards the stored settings and the
 * language holder to toggleLanguage.
 */
package ai.renmelin.mobile

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class RenmeLinAppToggleLanguage(
    private val appSettings: SharedPreferences,
    private val language: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        toggleLanguage(appSettings, language)
    }
}
