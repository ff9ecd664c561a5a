/*
 * Keeps only the typed text: setComposingWord rebuilds it from all the code points it is given,
 * and each snapshot wraps the text current at that moment.
 */
package helium314.keyboard.latin

import helium314.keyboard.latin.common.ComposedData

/** The word being composed; the touch coordinates are not used by the dictionaries here. */
class WordComposer {
    private var mTypedWord = ""

    fun setComposingWord(codePoints: IntArray, coordinates: IntArray) {
        mTypedWord = String(codePoints, 0, codePoints.size)
    }

    fun getComposedDataSnapshot() = ComposedData(mTypedWord)
}
