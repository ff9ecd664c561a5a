/*
 * A key's code is either a Unicode code point, which is never negative, or one of the negative
 * special codes below, so the two can never be confused.
 */
package helium314.keyboard.keyboard

/** A key of the keyboard: the code it sends (a code point, or one of the codes below) and its label. */
class Key(val code: Int, val label: String) {
    companion object {
        const val CODE_DELETE = -5
        const val CODE_IME_PICKER = -6
        const val CODE_EMOJI_SEARCH = -7
        /** Emoji keys type their label. */
        const val CODE_OUTPUT_TEXT = -8
    }
}
