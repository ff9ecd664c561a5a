/*
 * Gives the tests a complete keyboard session. It starts a local HTTP server on a free port and
 * points the keyboard's preferences at it. It builds an activity whose vertical layout holds a
 * multi-line EditText above the LatinIME input view, then starts input over that field. Tests
 * drive the session by tapping key views by label, running the paused main looper with idle, or
 * polling with until while server replies arrive on other threads. close must be called so the
 * server stops.
 */
package helium314.keyboard

import android.app.Activity
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import helium314.keyboard.latin.LatinIME
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, as Android plays it: the stubs/ server on 127.0.0.1, a text field in an app,
 * and LatinIME started over it with its input view shown.
 */
class KeyboardHost(apkVersion: String = "0.5.0", whatsNewSeen: Boolean = true) {
    val server = VoicelyServer.start(0, apkVersion)
    val app = RuntimeEnvironment.getApplication()
    val field: EditText
    val ime: LatinIME
    val editorInfo = EditorInfo().apply { packageName = "com.example.notes" }

    init {
        // The preferences are written before the service is built, so they are in place whenever
        // it reads them. The inner apply block is Kotlin's scope function on the editor, and the
        // trailing apply() stores the edits.
        app.getSharedPreferences("voicely", 0).edit()
            .putString("api_base", "http://127.0.0.1:${server.address.port}")
            .apply { if (whatsNewSeen) putString("last_seen_version", "0.5.0") }.apply()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        field = EditText(activity).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE }
        ime = Robolectric.buildService(LatinIME::class.java).create().get()
        // The input view is shown below the field, in the host's window.
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Height 0 with weight 1 makes the field fill whatever height the input view leaves,
            // which keeps the keys at the bottom.
            addView(field, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(ime.onCreateInputView())
        })
        idle()
        startInput()
    }

    val chrome get() = ime.chrome!!

    /** The host field (re)gains focus: the input method is started over it. */
    fun startInput() {
        ime.onCreateInputMethodInterface().startInput(field.onCreateInputConnection(editorInfo), editorInfo)
        ime.onStartInputView(editorInfo, false)
        idle()
    }

    /** Taps the keyboard's key with this label. */
    fun key(label: String) {
        // Walks the view tree depth-first and returns the first TextView whose text equals the
        // label. If no key has that label, the !! below throws rather than tapping nothing.
        fun find(v: View): View? = if (v is TextView && v.text == label) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(ime.mKeyboardSwitcher.mKeyboardView!!)!!.performClick()
    }

    fun type(text: String) = text.forEach { key(if (it == ' ') "space" else it.toString()) }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main thread until the condition holds, while the server answers on its threads. */
    fun until(condition: () -> Boolean) {
        // Up to 500 rounds with 10 ms sleeps give the server's threads roughly five seconds to
        // answer. The main looper is run before each check so reply callbacks are delivered.
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not met in time")
    }

    fun close() = server.stop(0)
}
