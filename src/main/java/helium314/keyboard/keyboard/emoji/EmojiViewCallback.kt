/*
 * Callbacks for emoji keys: press, release, and an emoji's description or null.
 */
package helium314.keyboard.keyboard.emoji

import helium314.keyboard.keyboard.Key

interface EmojiViewCallback {
    fun onPressKey(key: Key?)
    fun onReleaseKey(key: Key)
    fun getDescription(emoji: String): String?
}
