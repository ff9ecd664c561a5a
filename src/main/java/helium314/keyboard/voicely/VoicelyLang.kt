package helium314.keyboard.voicely

/** A dictation language: the code sent to the server, the chip's label and the menu's label. */
class VoicelyLang(val code: String, val chipLabel: String, val menuLabel: String)
