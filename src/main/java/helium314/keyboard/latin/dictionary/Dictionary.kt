/*
 * Base of one locale's word source: getSuggestions ranks words for the composed text,
 * getWordProperty describes one word, isInitialized reports whether data is loaded, and close
 * drops that data.
 */
package helium314.keyboard.latin.dictionary

import helium314.keyboard.latin.NgramContext
import helium314.keyboard.latin.SuggestedWords.SuggestedWordInfo
import helium314.keyboard.latin.common.ComposedData
import helium314.keyboard.latin.makedict.WordProperty
import helium314.keyboard.latin.settings.SettingsValuesForSuggestion
import java.util.Locale

abstract class Dictionary(val mLocale: Locale) {
    abstract val isInitialized: Boolean

    abstract fun close()

    /**
     * Implementations may ignore arguments; EmojiDictionary reads only the composed word.
     */
    abstract fun getSuggestions(
        composedData: ComposedData,
        ngramContext: NgramContext,
        proximityInfoHandle: Long,
        settingsValuesForSuggestion: SettingsValuesForSuggestion,
        sessionId: Int,
        weightForLocale: Float,
        inOutWeightOfLangModelVsSpatialModel: FloatArray,
    ): ArrayList<SuggestedWordInfo>

    abstract fun getWordProperty(word: String, isBeginningOfSentence: Boolean): WordProperty?
}
