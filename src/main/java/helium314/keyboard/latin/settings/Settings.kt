/*
 * loadSettings replaces mSettingsValues with a fresh snapshot, which later preference edits leave
 * unchanged until it runs again; reading it before the first load throws.
 */
package helium314.keyboard.latin.settings

import android.content.Context
import android.content.SharedPreferences

/** The keyboard's settings, read from its default preferences. */
class Settings private constructor() {
    lateinit var mSettingsValues: SettingsValues

    fun loadSettings(context: Context) {
        mSettingsValues = SettingsValues(context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE))
    }

    companion object {
        @JvmField
        val sInstance = Settings()
    }
}

class SettingsValues(prefs: SharedPreferences) {
    /**
     * When the preference is unset, this is true.
     */
    val mShowEmojiDescriptions = prefs.getBoolean("show_emoji_descriptions", true)
}
