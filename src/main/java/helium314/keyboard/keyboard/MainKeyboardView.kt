/*
 * Builds one TextView per key, in horizontal rows stacked vertically, and passes every tap to the
 * listener given to setKeyboard. A popup panel's view is added as a later child of this
 * FrameLayout, so it is drawn over the rows, and at most one panel is present at a time.
 */
package helium314.keyboard.keyboard

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.digitalperpetual.voicely.R

/** Shows the keyboard's keys; a popup panel is laid over them while it is shown. */
class MainKeyboardView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val rowsView = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private var popupPanelView: View? = null
    /** Set by the panel while its draft is focused; the plain keys here have no gesture typing to force. */
    var gestureForced = false

    init {
        addView(rowsView)
    }

    fun setKeyboard(keyboard: Keyboard, listener: (Key) -> Unit) {
        // Clearing first means a second call replaces the rows instead of adding to them.
        rowsView.removeAllViews()
        val height = resources.getDimensionPixelSize(R.dimen.key_height)
        for (row in keyboard.rows) {
            val rowView = LinearLayout(context)
            for (key in row) {
                val keyView = TextView(context).apply {
                    text = key.label
                    gravity = Gravity.CENTER
                    textSize = 20f
                    setTextColor(context.getColor(R.color.voicely_text))
                    setBackgroundResource(R.drawable.voicely_key)
                    setOnClickListener { listener(key) }
                }
                // A width of 0 with a weight shares the row's width by weight: in the bottom row,
                // space gets 4 of 7 parts and each other key gets 1.
                rowView.addView(keyView, LinearLayout.LayoutParams(0, height, if (key.code == ' '.code) 4f else 1f))
            }
            rowsView.addView(rowView)
        }
    }

    fun setGestureForceEnabledForChrome(enabled: Boolean) {
        gestureForced = enabled
    }

    fun onShowPopupKeysPanel(panel: PopupKeysPanel) {
        // Removing any panel already shown first keeps a single panel over the keys.
        onDismissPopupKeysPanel()
        popupPanelView = panel.containerView.also { addView(it) }
    }

    fun onDismissPopupKeysPanel() {
        popupPanelView?.let { removeView(it) }
        popupPanelView = null
    }
}
