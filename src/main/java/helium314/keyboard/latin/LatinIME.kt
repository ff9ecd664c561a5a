/*
 * Builds the input view from the keyboard and a VoicelyChrome, and on each new field hands the
 * chrome that field's connection and app package. onKey lets the chrome take each key first;
 * otherwise it edits the host field, opens the emoji search or shows a dialog of input methods. An
 * emoji picked in the search is typed when input next starts.
 */
package helium314.keyboard.latin

import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodSubtype
import com.digitalperpetual.voicely.R
import helium314.keyboard.keyboard.Key
import helium314.keyboard.keyboard.KeyboardSwitcher
import helium314.keyboard.keyboard.emoji.EmojiSearchActivity
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.voicely.ImeSwitchListener
import helium314.keyboard.voicely.VoicelyApi
import helium314.keyboard.voicely.VoicelyChrome

/** The input method service: the Voicely panel above the keys, the keys and the input method picker. */
class LatinIME : InputMethodService() {
    val mKeyboardSwitcher: KeyboardSwitcher = KeyboardSwitcher.sInstance
    var chrome: VoicelyChrome? = null
    var currentSubtype: InputMethodSubtype? = null

    override fun onCreate() {
        super.onCreate()
        // getInputMethodManager throws until this has run, so it must come before any key can open
        // the picker.
        RichInputMethodManager.init(this)
        Settings.sInstance.loadSettings(this)
        // Read once for each service creation; when api_base is missing, the bundled
        // voicely_api_base string is used instead.
        VoicelyApi.baseUrl = getSharedPreferences("voicely", MODE_PRIVATE).getString("api_base", null)
            ?: getString(R.string.voicely_api_base)
    }

    override fun onCreateInputView(): View {
        val root = layoutInflater.inflate(R.layout.input_view, null) as ViewGroup
        mKeyboardSwitcher.setKeyboardView(root.findViewById(R.id.keyboard_view), this)
        chrome = VoicelyChrome(root, this)
        return root
    }

    override fun onStartInputView(editorInfo: EditorInfo, restarting: Boolean) {
        super.onStartInputView(editorInfo, restarting)
        // The chrome exists only after onCreateInputView, and before that there is nothing to set
        // up.
        val chrome = chrome ?: return
        chrome.inputConnection = currentInputConnection
        chrome.currentApp = editorInfo.packageName
        // The tone chip follows the host app while no tone is chosen.
        chrome.renderChips()
        // The field is cleared before the commit, so the emoji is typed only once even if input
        // restarts again.
        EmojiSearchActivity.pickedEmoji?.let {
            EmojiSearchActivity.pickedEmoji = null
            currentInputConnection?.commitText(it, 1)
        }
        chrome.scheduleWhatsNew(0)
    }

    public override fun onCurrentInputMethodSubtypeChanged(newSubtype: InputMethodSubtype?) {
        super.onCurrentInputMethodSubtypeChanged(newSubtype)
        currentSubtype = newSubtype
    }

    /** A key of the keyboard view: the panel's draft takes it while focused, else the host field. */
    fun onKey(key: Key) {
        val chrome = chrome ?: return
        val ic = currentInputConnection
        when (key.code) {
            // When onBackspace returns false, the panel did not take the key, so one code point
            // before the cursor is deleted; a character stored as two chars is removed whole.
            Key.CODE_DELETE -> if (!chrome.onBackspace()) ic?.deleteSurroundingTextInCodePoints(1, 0)
            Key.CODE_IME_PICKER -> showInputMethodPicker(chrome)
            // The service is not an Activity, so starting an activity from it needs a new task.
            Key.CODE_EMOJI_SEARCH -> startActivity(
                Intent(this, EmojiSearchActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            else -> if (!chrome.onTypedCodePoint(key.code)) {
                // Enter first tries the field's default editor action, and a newline is committed
                // only if no action ran; any other code goes in as its character, so 'a' becomes
                // "a".
                if (key.code != '\n'.code || !sendDefaultEditorAction(true)) ic?.commitText(String(Character.toChars(key.code)), 1)
            }
        }
    }

    /** Each enabled input method with each of its enabled subtypes (or none), to switch to. */
    private fun showInputMethodPicker(chrome: VoicelyChrome) {
        val imm = RichInputMethodManager.getInstance().getInputMethodManager()
        // An IME A with subtypes en and de plus an IME B with none give three entries: (A,en),
        // (A,de) and (B,null).
        val list = imm.enabledInputMethodList.flatMap { info ->
            imm.getEnabledInputMethodSubtypeList(info, true).ifEmpty { listOf(null) }.map { info to it }
        }
        // No dialog opens when this package's own IME is not among the enabled ones.
        val own = list.firstOrNull { it.first.packageName == packageName }?.first ?: return
        val labels = list.map { (info, subtype) ->
            subtype?.getDisplayName(this, info.packageName, info.serviceInfo.applicationInfo) ?: info.loadLabel(packageManager)
        }
        val builder = chrome.imeDialogBuilder() ?: return
        // Dialog item i is list[i], because labels is mapped from list in the same order.
        chrome.showImeDialog(builder.setItems(labels.toTypedArray(), ImeSwitchListener(list, own, this)).create())
    }
}
