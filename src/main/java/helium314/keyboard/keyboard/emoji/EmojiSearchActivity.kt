/*
 * Every edit of the search field reruns search, which replaces the rows with one clickable row per
 * suggestion from dictionaryFacilitator. A tap on a row hands its key to callback as a press and
 * then a release, and finish copies pressedKey's label into the static pickedEmoji for LatinIME.
 */
package helium314.keyboard.keyboard.emoji

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.digitalperpetual.voicely.R
import helium314.keyboard.keyboard.Key
import helium314.keyboard.latin.dictionary.EmojiDictionary
import kotlin.properties.NotNullVar

/**
 * Opened by the keyboard's emoji key: the words typed into the search field find emojis, shown
 * as keys; the released one is kept for LatinIME, which types it into the host field.
 */
class EmojiSearchActivity : Activity() {
    /**
     * finish turns its label into pickedEmoji; while it stays null, closing the search types
     * nothing.
     */
    var pressedKey: Key? = null
    private lateinit var callback: NotNullVar
    private lateinit var results: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dictionary lives in the companion, so it is shared static state: each onCreate
        // replaces it, and onDestroy closes and clears it.
        dictionaryFacilitator = NotNullVar(4, EmojiDictionary(this))
        callback = NotNullVar(5, this)
        results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val searchField = EditText(this).apply {
            setHint(R.string.emoji_search_hint)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) = search(s.toString())
            })
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(searchField)
            addView(ScrollView(context).apply { addView(results) })
        })
    }

    private fun search(query: String) {
        results.removeAllViews()
        // Splitting on runs of whitespace and dropping empty pieces turns "  happy   face " into
        // happy and face; a blank query ends here with no rows.
        val words = query.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return
        // dictionaryFacilitator is set in onCreate and cleared only in onDestroy, so it is present
        // while the field is being edited.
        for (info in dictionaryFacilitator!!.getSuggestions(words)) {
            val key = Key(Key.CODE_OUTPUT_TEXT, info.mWord)
            results.addView(TextView(this).apply {
                // listOfNotNull drops a null description, so a row reads "😀  grinning face" or
                // shows only the emoji.
                text = listOfNotNull(info.mWord, callback.getDescription(info.mWord)).joinToString("  ")
                textSize = 24f
                setOnClickListener {
                    callback.onPressKey(key)
                    callback.onReleaseKey(key)
                }
            })
        }
    }

    override fun finish() {
        pickedEmoji = pressedKey?.label
        super.finish()
    }

    override fun onDestroy() {
        dictionaryFacilitator?.closeDictionaries()
        dictionaryFacilitator = null
        super.onDestroy()
    }

    companion object {
        var dictionaryFacilitator: NotNullVar? = null
        /** The emoji picked last, until LatinIME types it into the host field. */
        var pickedEmoji: String? = null
    }
}
