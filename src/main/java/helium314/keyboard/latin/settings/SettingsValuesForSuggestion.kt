/*
 * Two flags that are handed to dictionaries with each suggestion request.
 */
package helium314.keyboard.latin.settings

class SettingsValuesForSuggestion(val mBlockPotentiallyOffensive: Boolean, val mSpaceAwareGestureEnabled: Boolean)
