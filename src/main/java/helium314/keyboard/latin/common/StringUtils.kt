/*
 * Gives one entry per code point, so a surrogate pair counts only once.
 */
package helium314.keyboard.latin.common

fun toCodePointArray(text: CharSequence): IntArray = text.codePoints().toArray()
