/*
 * One shared instance builds the key layout when it is created, and setKeyboardView hands that
 * layout to the view with LatinIME.onKey as the listener of every key.
 */
package helium314.keyboard.keyboard

import helium314.keyboard.latin.LatinIME

/** Holds the keyboard (letter rows, then picker, emoji, space and enter) and the view that shows it. */
class KeyboardSwitcher private constructor() {
    var mKeyboardView: MainKeyboardView? = null
    /**
     * Each letter key's code is its character's code, which for these ASCII letters equals its
     * code point, and its label is the letter itself.
     */
    val keyboard = Keyboard(
        listOf("qwertyuiop", "asdfghjkl").map { row -> row.map { Key(it.code, it.toString()) } } +
            listOf("zxcvbnm".map { Key(it.code, it.toString()) } + Key(Key.CODE_DELETE, "⌫")) +
            listOf(listOf(Key(Key.CODE_IME_PICKER, "🌐"), Key(Key.CODE_EMOJI_SEARCH, "☺"),
                Key(' '.code, "space"), Key('\n'.code, "⏎")))
    )

    /**
     * Calling this again stores the new view and rebuilds its rows from the same layout.
     */
    fun setKeyboardView(view: MainKeyboardView, ime: LatinIME) {
        mKeyboardView = view
        view.setKeyboard(keyboard, ime::onKey)
    }

    companion object {
        @JvmField
        val sInstance = KeyboardSwitcher()
    }
}
