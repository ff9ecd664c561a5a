/*
 * Sorting the separator code points once lets isWordSeparator use a binary search, where a
 * non-negative index means the code is present.
 */
package helium314.keyboard.latin.settings

import android.content.res.Resources
import com.digitalperpetual.voicely.R
import helium314.keyboard.latin.common.toCodePointArray

/** The word separators of the locale that res is set up for. */
class SpacingAndPunctuations(res: Resources, isUrlDetectionOn: Boolean) {
    private val mSortedWordSeparators = toCodePointArray(res.getString(R.string.symbols_word_separators)).apply { sort() }

    fun isWordSeparator(code: Int) = mSortedWordSeparators.binarySearch(code) >= 0
}
