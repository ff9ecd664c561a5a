/*
 * Drives the emoji search end to end under Robolectric through KeyboardHost: it taps the emoji
 * key, starts the resulting activity, types a query, taps a result, restarts input and checks the
 * host field. A second test checks descriptions against the show_emoji_descriptions preference.
 */
package helium314.keyboard

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import helium314.keyboard.keyboard.emoji.EmojiSearchActivity
import helium314.keyboard.latin.settings.Settings
import kotlin.properties.NotNullVar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class EmojiSearchTest {
    private val host = KeyboardHost()

    @After
    fun close() = host.close()

    /** The emoji key opens the search, as the system would start the activity. */
    private fun openSearch(): EmojiSearchActivity {
        host.key("☺")
        // nextStartedActivity is the intent that LatinIME started, and setup runs the activity
        // through create, start and resume.
        return Robolectric.buildActivity(EmojiSearchActivity::class.java, shadowOf(host.app).nextStartedActivity).setup().get()
    }

    /**
     * Depth-first, with each parent before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun search(activity: EmojiSearchActivity, words: String): List<TextView> {
        val all = views(activity.window.decorView)
        all.filterIsInstance<EditText>().single().setText(words)
        // The tree is read again because search replaced the result rows; the result rows are the
        // clickable TextViews other than the field.
        return views(activity.window.decorView).filterIsInstance<TextView>().filter { it !is EditText && it.hasOnClickListeners() }
    }

    @Test
    fun searchWordsFindAndTypeAnEmoji() {
        val activity = openSearch()
        // "happy face": the emojis matching both words first; the API 36 ones are left out.
        val results = search(activity, "happy face").map { it.text.toString() }
        assertEquals(listOf("😀  grinning face", "🥲  smiling face with tear"), results.take(2))
        // The remaining emojis are sorted before comparing, so their order does not matter.
        assertEquals(listOf("🐱", "🐶", "😂", "🫠", "🫨"), results.drop(2).map { it.substringBefore(' ') }.sorted())
        search(activity, "happy face").first().performClick()
        assertEquals(true, activity.isFinishing)
        // Restarting input is the point at which LatinIME types pickedEmoji.
        host.startInput()
        assertEquals("😀", host.field.text.toString())
    }

    @Test
    fun descriptionsFollowTheSetting() {
        // Built with the same arguments the activity gives its own callback.
        val callback = NotNullVar(5, openSearch())
        assertEquals("thumbs up", callback.getDescription("👍🏽"))
        host.app.getSharedPreferences(host.app.packageName + "_preferences", 0).edit()
            .putBoolean("show_emoji_descriptions", false).apply()
        // SettingsValues is a snapshot, so the changed preference counts only after the settings
        // are reloaded.
        Settings.sInstance.loadSettings(host.app)
        assertNull(callback.getDescription("👍"))
    }
}
