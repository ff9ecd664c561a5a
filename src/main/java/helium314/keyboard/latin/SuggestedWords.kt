/*
 * SuggestedWordInfo is a plain record of one suggestion; EmojiDictionary fills it with an empty
 * context and an index of -1.
 */
package helium314.keyboard.latin

import helium314.keyboard.latin.dictionary.Dictionary

class SuggestedWords {
    class SuggestedWordInfo(
        val mWord: String,
        val mPrevWordsContext: String,
        val mScore: Int,
        val mKindAndFlags: Int,
        val mSourceDict: Dictionary?,
        val mIndexOfTouchPointOfSecondWord: Int,
        val mAutoCommitFirstWordConfidence: Int,
    )
}
