/*
 * Keeps the previous words as given; isBeginningOfSentenceContext is true only when the nearest
 * word says so, and false when there are none.
 */
package helium314.keyboard.latin

/** The words before the one being typed, nearest first. */
class NgramContext(maxPrevWordCount: Int, vararg prevWordsInfo: WordInfo) {
    private val mPrevWordsInfo = prevWordsInfo

    val isBeginningOfSentenceContext get() = mPrevWordsInfo.firstOrNull()?.mIsBeginningOfSentence == true

    class WordInfo(val mWord: CharSequence?, val mIsBeginningOfSentence: Boolean) {
        companion object {
            @JvmField
            val EMPTY_WORD_INFO = WordInfo(null, false)
        }
    }
}
