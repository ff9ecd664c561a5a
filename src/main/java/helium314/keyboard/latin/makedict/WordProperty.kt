/*
 * mHasShortcuts is computed once, from the list given at construction.
 */
package helium314.keyboard.latin.makedict

class WeightedString(val mWord: String, val mWeight: Int)

class WordProperty(val mShortcutTargets: List<WeightedString>) {
    val mHasShortcuts = mShortcutTargets.isNotEmpty()
}
