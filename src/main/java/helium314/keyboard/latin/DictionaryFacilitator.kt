/*
 * Contract for producing suggestions: getSuggestionResults takes the composed word, the preceding
 * words, the keyboard and the settings, and returns a SuggestionResults, which keeps only the
 * best-scored entries up to its capacity.
 */
package helium314.keyboard.latin

import helium314.keyboard.keyboard.Keyboard
import helium314.keyboard.latin.common.ComposedData
import helium314.keyboard.latin.settings.SettingsValuesForSuggestion
import helium314.keyboard.latin.utils.SuggestionResults
import java.util.Locale

interface DictionaryFacilitator {
    fun getMainLocale(): Locale
    fun getCurrentLocale(): Locale
    fun hasAtLeastOneInitializedMainDictionary(): Boolean
    fun getSuggestionResults(
        composedData: ComposedData,
        prevWordsContext: NgramContext,
        keyboard: Keyboard,
        settingsValuesForSuggestion: SettingsValuesForSuggestion,
        inputStyle: Int,
    ): SuggestionResults
}
