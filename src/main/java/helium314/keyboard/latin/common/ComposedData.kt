/*
 * Carries the typed word that dictionaries receive in getSuggestions.
 */
package helium314.keyboard.latin.common

class ComposedData(val mTypedWord: String)
