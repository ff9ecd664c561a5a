/*
 * Composes a settings preference text and a multi-choice picker inside a real ComposeView attached
 * to a Robolectric activity. The picker's selection is exposed as state, and the shown texts are
 * read from the Compose semantics tree. Callers must go through shown(), which first runs pending
 * frames before reading nodes.
 */
package helium314.keyboard

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import com.digitalperpetual.voicely.R
import helium314.keyboard.settings.Text
import helium314.keyboard.settings.dialogs.MultiListPickerLambda
import helium314.keyboard.settings.preferences.CustomFontPreferenceText
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The settings pieces' example (see README): a ComposeView that hosts CustomFontPreferenceText
 * with an app string above a MultiListPickerLambda of three days; prints what it shows.
 */
@RunWith(AppTestRunner::class)
class SettingsExample {
    /**
     * The picker writes its selection into this state, so tests can read taps without going
     * through the UI.
     */
    val selected: MutableState<List<Any?>> = mutableStateOf(emptyList())
    private val row: @Composable (Any?) -> Unit = { Text(it.toString()) }
    private val view = ComposeView(Robolectric.buildActivity(ComponentActivity::class.java).setup().get()).apply {
        setContent {
            MaterialTheme {
                Column {
                    // The preference text comes back as a composable function object, which is
                    // invoked by hand with the current composer and 0 for its flags.
                    CustomFontPreferenceText(R.string.app_name).invoke(currentComposer, 0)
                    // The picker takes its row content as the Java-side Function3 that a composable lambda is.
                    val content = Function3::class.java.cast(row)
                    MultiListPickerLambda(rememberLazyListState(), listOf("Mon", "Tue", "Wed"), content, selected, 1)
                        .invoke(currentComposer, 0)
                }
            }
        }
        (context as ComponentActivity).setContentView(this)
    }

    /** What the view shows, once composed. */
    fun shown(): List<SemanticsNode> {
        // Moving the fake clock 100 ms ahead lets pending composition and layout run before the
        // semantics tree is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The ComposeView's first child is the view that implements ViewRootForTest. Passing true
        // reads the merged tree, which is then filtered to nodes that carry text.
        return (view.getChildAt(0) as ViewRootForTest).semanticsOwner.getAllSemanticsNodes(true)
            .filter { SemanticsProperties.Text in it.config }
    }

    /**
     * Joins the node's list of texts, so a merged node with several texts reads as one
     * comma-separated line.
     */
    fun text(node: SemanticsNode) = node.config[SemanticsProperties.Text].joinToString()

    @Test
    fun show() = shown().forEach { println(text(it)) }
}
