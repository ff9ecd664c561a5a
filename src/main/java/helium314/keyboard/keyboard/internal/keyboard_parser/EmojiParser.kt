package helium314.keyboard.keyboard.internal.keyboard_parser

/** Emoji with a skin tone to its neutral form; the emoji dictionary fills it from its data. */
val emojiNeutralVersions = HashMap<String, String>()
