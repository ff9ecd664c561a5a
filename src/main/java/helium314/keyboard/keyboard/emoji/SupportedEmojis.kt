/*
 * A single process-wide HashSet, shared by every EmojiDictionary that is built.
 */
package helium314.keyboard.keyboard.emoji

/** Emojis this Android version can't draw; the emoji dictionary fills it from its data. */
object SupportedEmojis {
    val unsupportedEmojis = HashSet<String>()
}
