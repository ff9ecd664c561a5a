/*
 * init reads the raw file once and fills descriptions and searchWords for each emoji. As it reads,
 * it also adds to the shared set of unsupported emojis and the map from toned to neutral emojis.
 * getSuggestions scores every emoji that has a search word starting with the typed word,
 * getWordProperty hands out an emoji's description, and close empties both maps.
 */
package helium314.keyboard.latin.dictionary

import android.content.Context
import android.os.Build
import com.digitalperpetual.voicely.R
import helium314.keyboard.keyboard.emoji.SupportedEmojis
import helium314.keyboard.keyboard.internal.keyboard_parser.emojiNeutralVersions
import helium314.keyboard.latin.NgramContext
import helium314.keyboard.latin.SuggestedWords.SuggestedWordInfo
import helium314.keyboard.latin.common.ComposedData
import helium314.keyboard.latin.makedict.WeightedString
import helium314.keyboard.latin.makedict.WordProperty
import helium314.keyboard.latin.settings.SettingsValuesForSuggestion
import java.util.Locale

/**
 * The emoji search's dictionary, read from res/raw/emoji_data: one emoji a line, tab-separated
 * with the first API level that draws it, its description and further search words.
 */
class EmojiDictionary(context: Context) : Dictionary(Locale.ENGLISH) {
    /**
     * descriptions keeps file order, but searchWords is a HashMap, so getSuggestions returns
     * emojis in no set order.
     */
    private val descriptions = LinkedHashMap<String, String>()
    private val searchWords = HashMap<String, List<String>>()

    init {
        context.resources.openRawResource(R.raw.emoji_data).bufferedReader().useLines { lines ->
            for (line in lines) {
                // A line needs at least four tab-separated fields or the destructuring throws;
                // extra fields are ignored, and minApi must parse as an Int.
                val (emoji, minApi, description, keywords) = line.split('\t')
                // Such emojis are still indexed here and can still be found by a search.
                if (minApi.toInt() > Build.VERSION.SDK_INT) SupportedEmojis.unsupportedEmojis += emoji
                // Removing every skin-tone modifier gives the neutral form, so 👍🏽 becomes 👍; an
                // emoji with no modifier gets no map entry.
                val neutral = emoji.replace(SKIN_TONE, "")
                if (neutral != emoji) emojiNeutralVersions[emoji] = neutral
                descriptions[emoji] = description
                // The description "grinning face" with the keywords "happy  smile" gives grinning,
                // face, happy and smile; the empty piece between the double spaces is dropped.
                searchWords[emoji] = "$description $keywords".lowercase(mLocale).split(' ').filter { it.isNotEmpty() }
            }
        }
    }

    override val isInitialized get() = descriptions.isNotEmpty()

    override fun close() {
        descriptions.clear()
        searchWords.clear()
    }

    /** Each emoji one of whose words the typed word starts; a whole word scores highest. */
    override fun getSuggestions(
        composedData: ComposedData,
        ngramContext: NgramContext,
        proximityInfoHandle: Long,
        settingsValuesForSuggestion: SettingsValuesForSuggestion,
        sessionId: Int,
        weightForLocale: Float,
        inOutWeightOfLangModelVsSpatialModel: FloatArray,
    ): ArrayList<SuggestedWordInfo> {
        val typed = composedData.mTypedWord.lowercase(mLocale)
        val result = ArrayList<SuggestedWordInfo>()
        if (typed.isEmpty()) return result
        for ((emoji, words) in searchWords) {
            val shortest = words.filter { it.startsWith(typed) }.minOfOrNull { it.length } ?: continue
            // The score is the typed share of the shortest matching word: "hap" against "happy"
            // gives 1_000_000 / 5 * 3 = 600_000.
            result += SuggestedWordInfo(emoji, "", MAX_SCORE / shortest * typed.length, 0, this, -1, 0)
        }
        return result
    }

    /** The description is the word's one shortcut target. */
    override fun getWordProperty(word: String, isBeginningOfSentence: Boolean) =
        descriptions[word]?.let { WordProperty(listOf(WeightedString(it, MAX_SCORE))) }

    companion object {
        private const val MAX_SCORE = 1_000_000
        private val SKIN_TONE = Regex("[\\x{1F3FB}-\\x{1F3FF}]")
    }
}
