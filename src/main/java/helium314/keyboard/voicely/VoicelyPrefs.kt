/*
 * Every member forwards to store on each access, so nothing is cached here; the cast in value
 * throws ClassCastException if store holds anything other than SharedPreferences.
 */
package helium314.keyboard.voicely

import android.content.SharedPreferences
import helium314.keyboard.latin.LatinIME
import kotlin.properties.NotNullVar

/** The panel's preferences: NotNullVar's preferences role, typed for VoicelyChrome. */
class VoicelyPrefs(ime: LatinIME) {
    private val store = NotNullVar(ime)
    val value get() = store.value as SharedPreferences
    var learnedWords: List<String>
        get() = store.getLearnedWords()
        set(words) = store.setLearnedWords(words)
    val deviceId get() = store.getDeviceId()

    fun addLearnedWords(words: List<String>) = store.addLearnedWords(words)
}
