/*
 * Lets a single object act as many unrelated helpers. Each constructor stores a numeric classId
 * and a backing value, and most methods cast value to the one type they need, so a method works
 * only on an instance whose value matches that type; otherwise the cast throws. The groups are:
 * word-boundary scanning over SpacingAndPunctuations, dictionary lookups and suggestion merging
 * over a Dictionary, learned words and a device id kept in SharedPreferences, scroll and item info
 * from a LazyListLayoutInfo, popup panel callbacks forwarded to a MoreSuggestionsView, and
 * profile-install callbacks that log and set a receiver's result code. No state is shared between
 * groups beyond the single value field.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlin.properties

import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.LruCache
import android.view.View
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.core.view.SoftwareKeyboardControllerCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller
import androidx.startup.StartupException
import helium314.keyboard.keyboard.Key
import helium314.keyboard.keyboard.Keyboard
import helium314.keyboard.keyboard.KeyboardSwitcher
import helium314.keyboard.keyboard.PopupKeysPanel
import helium314.keyboard.keyboard.emoji.EmojiSearchActivity
import helium314.keyboard.keyboard.emoji.EmojiViewCallback
import helium314.keyboard.keyboard.emoji.SupportedEmojis
import helium314.keyboard.keyboard.internal.keyboard_parser.emojiNeutralVersions
import helium314.keyboard.latin.DictionaryFacilitator
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.latin.NgramContext
import helium314.keyboard.latin.NgramContext.WordInfo
import helium314.keyboard.latin.SuggestedWords.SuggestedWordInfo
import helium314.keyboard.latin.WordComposer
import helium314.keyboard.latin.common.ComposedData
import helium314.keyboard.latin.common.toCodePointArray
import helium314.keyboard.latin.dictionary.Dictionary
import helium314.keyboard.latin.makedict.WeightedString
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.settings.SettingsValuesForSuggestion
import helium314.keyboard.latin.settings.SpacingAndPunctuations
import helium314.keyboard.latin.suggestions.MoreSuggestionsView
import helium314.keyboard.latin.utils.SuggestionResults
import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.serialization.descriptors.SerialDescriptor
import sh.calvin.reorderable.CollectionScrollPadding
import sh.calvin.reorderable.LazyCollectionItemInfo
import sh.calvin.reorderable.ScrollAreaOffsets

/**
 * classId is fixed at construction, but value is a public var, so a caller can swap the backing
 * object later. Every cast below uses whatever value holds at the moment of the call.
 */
open class NotNullVar(
    val classId: Int,
    var value: Any?,
) : AccessibilityNodeProviderCompat(), ProfileInstaller.DiagnosticsCallback, EmojiViewCallback, DictionaryFacilitator, PopupKeysPanel.Controller {

    /**
     * Builds the backing object from classId alone. Ids 9, 12 and 16 get a fresh array, LRU cache
     * or concurrent map, id 2 is filled in the body, and every other id starts with a null value.
     */
    constructor(classId: Int) : this(
        classId,
        when (classId) {
            9 -> IntArray(5)
            12 -> LruCache<Any, Any>(50)
            16 -> ConcurrentHashMap<Any, Any>(16)
            else -> null
        }
    ) {
        // The compat base made the platform provider: API 26 and above get the newer one; older
        // versions use the API 19 one.
        if (classId == 2) {
            // provider is an inherited member and can't be read in the delegated this(...) call,
            // before the base class exists, so id 2 is assigned here instead.
            value = provider
        }
    }

    /**
     * Keeps only the layout, as value under id 10.
     */
    constructor(layout: android.widget.LinearLayout?, earningsIconImage: android.widget.ImageView?, earningsPerDayText: android.widget.TextView?) : this(10, layout)

    /**
     * Holds the state holder weakly under id 3, so this object doesn't keep it alive. value is the
     * WeakReference itself, not the holder.
     */
    constructor(holder: SaveableStateHolder?) : this(3, WeakReference(holder))

    constructor(view: View) : this(1, SoftwareKeyboardControllerCompat(view))
    /**
     * Copies the configuration before setting the locale, so the caller's Resources stay
     * unchanged, and builds separate Resources for that locale. The SpacingAndPunctuations stored
     * under id 13 is what the word-boundary methods cast value to.
     */
    constructor(resources: android.content.res.Resources, locale: java.util.Locale?) : this(13, kotlin.run {
        val conf = android.content.res.Configuration(resources.configuration)
        conf.setLocale(locale)
        val newResources = android.content.res.Resources(resources.assets, resources.displayMetrics, conf)
        SpacingAndPunctuations(newResources, false)
    })

    /**
     * Id 15 wraps a private preferences file of the IME. getDeviceId, getLearnedWords,
     * setLearnedWords and addLearnedWords all read or write it.
     */
    constructor(ime: LatinIME) : this(15, ime.getSharedPreferences("voicely", android.content.Context.MODE_PRIVATE))

    override fun addExtraDataToAccessibilityNodeInfo(
        virtualViewId: Int,
        info: androidx.core.view.accessibility.AccessibilityNodeInfoCompat,
        extraDataKey: String,
        arguments: Bundle?,
    ) {
    }
    /**
     * New words go before the stored ones, so on a clash the new spelling wins. Example: stored
     * ["Hello", "world"] plus new ["hello ", " Cat"] gives keys hello, cat, hello (skipped),
     * world, and saves ["hello", "Cat", "world"].
     */
    fun addLearnedWords(words: List<String>) {
        if (words.isEmpty()) return
        val seen = HashSet<String>()
        val result = ArrayList<String>()
        val candidates = words + getLearnedWords()

        // Keep unique words, newest first
        for (word in candidates) {
            // Duplicates are found by a lowercased, trimmed key, but the saved form keeps the
            // first occurrence's case, trimmed.
            val key = word.lowercase().trim()
            if (key.isBlank() || !seen.add(key)) continue
            result.add(word.trim())
            // Stops at MAX_LEARNED_WORDS, so the oldest stored words fall off first.
            if (result.size >= MAX_LEARNED_WORDS) break
        }

        setLearnedWords(result)
    }
    fun closeDictionaries() {
        (value as Dictionary).close()
    }
    override fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfoCompat? {
        return null
    }
    override fun findFocus(focus: Int): AccessibilityNodeInfoCompat? {
        return null
    }
    /**
     * value must be the id 16 map of descriptor to inner map. The result is null when the
     * descriptor has no inner map or the inner map lacks tombstone.
     */
    operator fun get(descriptor: SerialDescriptor, tombstone: Any?): Any? {
        val map = (value as java.util.concurrent.ConcurrentHashMap<*, *>)[descriptor] as Map<*, *>?
        return map?.get(tombstone)
    }
    /**
     * Returns the index of the first non-separator code point after position, or -1 if none exists
     * or position is already at or past the end. Example, if comma and space are separators: "ab,
     * cd" at position 1 starts at index 2, skips ',' and ' ', and returns 4.
     */
    fun getBeginningOfNextWord(text: CharSequence, position: Int): Int {
        val length = text.length
        if (position >= length) {
            return -1
        }
        // A non-negative position skips the code point at position itself, stepping over a whole
        // surrogate pair if needed. A negative position starts the scan at index 0.
        var i = if (position < 0) 0 else Character.offsetByCodePoints(text, position, 1)
        while (i < length) {
            val codePoint = Character.codePointAt(text, i)
            if (!(value as SpacingAndPunctuations).isWordSeparator(codePoint)) {
                return i
            }
            i += Character.charCount(codePoint)
        }
        return -1
    }
    override fun getCurrentLocale(): java.util.Locale {
        return getMainLocale()
    }
    /**
     * Returns a description only when the setting is on and the emoji search facilitator exists.
     * The text is the first shortcut target of the emoji's dictionary entry.
     */
    override fun getDescription(emoji: String): String? {
        if (Settings.sInstance.mSettingsValues.mShowEmojiDescriptions) {
            val facilitator = EmojiSearchActivity.dictionaryFacilitator
            if (facilitator != null) {
                // Emoji with a neutral form in the table are looked up by that form; all others
                // are looked up as given.
                val neutralEmoji = emojiNeutralVersions[emoji] ?: emoji
                val wordProperty = (facilitator.value as Dictionary).getWordProperty(neutralEmoji, false)
                if (wordProperty != null && wordProperty.mHasShortcuts) {
                    val shortcut: WeightedString? = wordProperty.mShortcutTargets[0]
                    if (shortcut != null) {
                        return shortcut.mWord
                    }
                }
            }
        }
        return null
    }
    /**
     * The first call creates a random UUID and saves it with apply; later calls return the saved
     * one.
     */
    fun getDeviceId(): String {
        val prefs = value as SharedPreferences
        return prefs.getString("device_id", null) ?: java.util.UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }
    /**
     * Scans from the code point after position, or from index 0, and returns the index of the
     * first separator that ends the word, or the text length if none does.
     */
    fun getEndOfWord(text: CharSequence, position: Int): Int {
        val spacingAndPunctuations = value as SpacingAndPunctuations
        val length = text.length
        var i = if (position < 0) 0 else Character.offsetByCodePoints(text, position, 1)
        while (i < length) {
            val codePoint = Character.codePointAt(text, i)
            if (spacingAndPunctuations.isWordSeparator(codePoint)) {
                // Code point 46 (a period) ends the word only when another separator follows it,
                // so "3.5 x" from position 0 passes the '.' before '5' and returns 3. A period at
                // the very end of the text does not stop the scan.
                if (46 != codePoint) {
                    return i
                }
                val nextIndex = Character.charCount(46) + i
                if (nextIndex < length) {
                    val nextPoint = Character.codePointAt(text, nextIndex)
                    if (spacingAndPunctuations.isWordSeparator(nextPoint)) {
                        return i
                    }
                }
            }
            i += Character.charCount(codePoint)
        }
        return i
    }
    fun getLearnedWords(): ArrayList<String> {
        // Words are stored newline-joined; blank entries are dropped on read.
        val stored = (value as SharedPreferences).getString("learned_words", "") ?: ""
        return stored.split("\n").filter { it.isNotBlank() }.toCollection(ArrayList())
    }
    override fun getMainLocale(): java.util.Locale {
        return (value as Dictionary).mLocale
    }
    fun getOrientation(): androidx.compose.foundation.gestures.Orientation {
        return (value as LazyListLayoutInfo).orientation
    }
    /**
     * Returns where the usable scroll area starts and ends along the main axis. Example: a
     * vertical list with viewport height 1000 and padding start 16 and end 24 gives (16, 976).
     */
    internal fun getScrollAreaOffsets(padding: CollectionScrollPadding): ScrollAreaOffsets {
        val layoutInfo = value as LazyListLayoutInfo
        val start = padding.start
        val end = padding.end
        // Compose's Orientation declares Vertical first, so ordinal 0 measures height and ordinal
        // 1 measures width.
        val viewportSize = when (getOrientation().ordinal) {
            0 -> layoutInfo.viewportSize.height
            1 -> layoutInfo.viewportSize.width
            else -> throw StartupException(getOrientation().name)
        }
        return ScrollAreaOffsets(start, viewportSize - end)
    }
    override fun getSuggestionResults(
        composedData: ComposedData,
        prevWordsContext: NgramContext,
        keyboard: Keyboard,
        settingsValuesForSuggestion: SettingsValuesForSuggestion,
        inputStyle: Int,
    ): SuggestionResults {
        // The flag comes from the previous-words context, so results know whether the word begins
        // a sentence.
        val suggestionResults = SuggestionResults(18, prevWordsContext.isBeginningOfSentenceContext)
        // The dictionary uses the keyboard's native proximity info. Words in the unsupported-emoji
        // set are removed before the results are returned.
        suggestionResults.addAll((value as Dictionary).getSuggestions(
            composedData, prevWordsContext,
            keyboard.mProximityInfo.mNativeProximityInfo,
            settingsValuesForSuggestion, 0, 1.0f,
            floatArrayOf(-1.0f)
        ).filter { suggestedWordInfo ->
            !SupportedEmojis.unsupportedEmojis.contains(suggestedWordInfo.mWord)
        })
        return suggestionResults
    }
    /**
     * Queries each input word separately, then merges all the candidates by word text. An empty
     * list returns empty results without dividing.
     */
    fun getSuggestions(list: List<String>): SuggestionResults {
        val results = SuggestionResults(18, false)
        val temp = ArrayList<SuggestedWordInfo>()

        for (word in list) {
            val codePoints = toCodePointArray(word)

            val composer = WordComposer()
            // Random coordinates in 0..3 for each code point
            composer.setComposingWord(codePoints, IntArray(codePoints.size * 2) { Random.nextInt(0, 4) })

            // Each word is looked up alone, with an empty previous-word context and the keyboard
            // currently shown.
            val suggestions = getSuggestionResults(
                composer.getComposedDataSnapshot(),
                NgramContext(0, WordInfo.EMPTY_WORD_INFO),
                KeyboardSwitcher.sInstance.keyboard,
                SettingsValuesForSuggestion(false, false),
                0
            )

            // Distinct by word, keeping the first occurrence
            val seen = HashSet<String>()
            val uniqueSuggestions = suggestions.filter { seen.add(it.mWord) }

            temp += uniqueSuggestions
        }

        val grouped = temp.groupBy { it.mWord }

        for (group in grouped.values) {
            val suggestedWordInfo = group.maxBy { it.mScore }  // Keep the most confident
            // Shifting each score by -MIN_VALUE makes it non-negative, and the Long sum cannot
            // overflow for realistic list sizes.
            val total = group.sumOf { it.mScore.toLong() - Integer.MIN_VALUE }

            // Averaged over the number of input words
            val finalScore = (total / list.size + Integer.MIN_VALUE).toInt()

            results.add(
                SuggestedWordInfo(
                    suggestedWordInfo.mWord,
                    suggestedWordInfo.mPrevWordsContext,
                    finalScore,
                    suggestedWordInfo.mKindAndFlags,
                    suggestedWordInfo.mSourceDict,
                    suggestedWordInfo.mIndexOfTouchPointOfSecondWord,
                    suggestedWordInfo.mAutoCommitFirstWordConfidence
                )
            )
        }

        return results
    }
    /**
     * Returns value as a Number. A null value throws IllegalStateException naming the property,
     * and a non-number fails the cast.
     */
    fun getValue(property: kotlin.reflect.KProperty<*>): Any {
        return value as Number?
            ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")
    }
    fun getVisibleItemsInfo(): ArrayList<Any> {
        // Map each visible item to collection item info with the current orientation.
        return (value as LazyListLayoutInfo)
            .visibleItemsInfo
            .mapTo(ArrayList(), { item: LazyListItemInfo ->
                item.toLazyCollectionItemInfo(getOrientation())
            })
    }
    /**
     * One Dictionary backs this check, so the answer is that dictionary's own isInitialized.
     */
    override fun hasAtLeastOneInitializedMainDictionary(): Boolean {
        return (value as Dictionary).isInitialized
    }
    /**
     * Cancel closes the panel through the suggestions view itself, while show and dismiss are
     * forwarded to its main keyboard view.
     */
    override fun onCancelPopupKeysPanel() {
        (value as MoreSuggestionsView).dismissPopupKeysPanel()
    }
    /**
     * Logs the same debug line for every diagnostic code and ignores data.
     */
    override fun onDiagnosticReceived(code: Int, data: Any?) {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }
    override fun onDismissPopupKeysPanel() {
        (value as MoreSuggestionsView).getMainKeyboardView().onDismissPopupKeysPanel()
    }
    override fun onPressKey(key: Key?) {
    }
    override fun onReleaseKey(key: Key) {
        // The pressed key is stored on the activity before finish, so the key is already set when
        // the activity finishes.
        val activity = value as EmojiSearchActivity
        activity.pressedKey = key
        activity.finish()
    }
    /**
     * Maps the result code to its name, or to an empty string if unknown, and logs it. It then
     * sets the same code as the receiver's broadcast result.
     */
    override fun onResultReceived(resultCode: Int, data: Any?) {
        val errorMessage: String =
            when (resultCode) {
                ProfileInstaller.RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
                ProfileInstaller.RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
                ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
                ProfileInstaller.RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
                ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                ProfileInstaller.RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
                ProfileInstaller.RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
                ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                else -> ""
            }
        // Only these three failures log at error level. For them, data must be a Throwable or
        // null, or the cast fails.
        if (resultCode == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND || resultCode == ProfileInstaller.RESULT_IO_EXCEPTION || resultCode == ProfileInstaller.RESULT_PARSE_EXCEPTION) {
            Log.e("ProfileInstaller", errorMessage, data as Throwable?)
        } else {
            Log.d("ProfileInstaller", errorMessage)
        }
        (value as ProfileInstallReceiver).setResultCode(resultCode)
    }
    override fun onShowPopupKeysPanel(controller: PopupKeysPanel) {
        (value as MoreSuggestionsView).getMainKeyboardView().onShowPopupKeysPanel(controller)
    }
    override fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
        return false
    }
    override fun setLayoutGravity(gravity: Int) {
    }
    fun setLearnedWords(words: List<String>) {
        (value as SharedPreferences)
            .edit()
            .putString("learned_words", words.joinToString("\n"))
            .apply()
    }
    /**
     * Id 0 prints the held value, or a not-initialized note. Id 11 prints each tag as "key =
     * value" per line, in HashMap order. All other ids use the default text.
     */
    override fun toString(): String {
        return when (classId) {
            0 -> StringBuilder()
                .append("NotNullProperty(")
                .apply {
                    append(if (value != null) "value=$value" else "value not initialized yet")
                }
                .append(')')
                .toString()
            11 -> {
                val tags = value as HashMap<String, String>
                StringBuilder().apply {
                    for (key in tags.keys) {
                        append(key).append(" = ")
                        if ("date" == key) {
                            // The date tag holds seconds, so it is multiplied by 1000 for Date's
                            // milliseconds. A non-numeric value throws NumberFormatException.
                            append(Date(java.lang.Long.parseLong(tags[key]) * 1000))
                        } else {
                            append(tags[key])
                        }
                        append("\n")
                    }
                }.toString()
            }
            else -> super.toString()
        }
    }

    /** Reorderable's item info for a list item, laid along the list's orientation. */
    private fun LazyListItemInfo.toLazyCollectionItemInfo(orientation: androidx.compose.foundation.gestures.Orientation) =
        object : LazyCollectionItemInfo<LazyListItemInfo> {
            val item = this@toLazyCollectionItemInfo
            val vertical = orientation == androidx.compose.foundation.gestures.Orientation.Vertical
            override val index get() = item.index
            override val key get() = item.key
            // Offset and size sit on the main axis only. Example: a horizontal item at offset 120
            // with size 40 gives IntOffset(120, 0) and IntSize(40, 0).
            override val offset get() = if (vertical) IntOffset(0, item.offset) else IntOffset(item.offset, 0)
            override val size get() = if (vertical) IntSize(0, item.size) else IntSize(item.size, 0)
            override val data get() = item
        }

    companion object {
        /**
         * Cap on how many learned words addLearnedWords keeps.
         */
        private const val MAX_LEARNED_WORDS = 80
    }
}
