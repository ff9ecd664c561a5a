/*
 * Entries with equal score and word count as one; with capacity 2 and scores 5 and 3 held, adding
 * 4 drops 3 and keeps 5 and 4.
 */
package helium314.keyboard.latin.utils

import helium314.keyboard.latin.SuggestedWords.SuggestedWordInfo
import java.util.TreeSet

/** Suggestions, best score first (equal scores by word), keeping at most capacity of them. */
class SuggestionResults(private val capacity: Int, val mIsBeginningOfSentence: Boolean) :
    TreeSet<SuggestedWordInfo>(compareByDescending<SuggestedWordInfo> { it.mScore }.thenBy { it.mWord }) {

    override fun add(element: SuggestedWordInfo): Boolean {
        if (!super.add(element)) return false
        if (size > capacity) pollLast()
        return true
    }
}
