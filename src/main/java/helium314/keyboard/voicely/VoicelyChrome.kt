package helium314.keyboard.voicely

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputConnection
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.digitalperpetual.voicely.R
import helium314.keyboard.latin.LatinIME
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Panel shown above the keys by the input method service: it holds a draft buffer that captures
 * keystrokes while focused, press-and-hold voice recording, delayed rewrite suggestions and a
 * version/update label.
 */
class VoicelyChrome(
    val root: ViewGroup,
    val ctx: LatinIME,
) {
    /**
     * Coroutines here start on the main thread, so the state fields below are only touched from
     * one thread; network calls switch to Dispatchers.IO explicitly.
     */
    val scope = CoroutineScope(Dispatchers.Main + Job())
    val prefs = VoicelyPrefs(ctx)
    val recorder = VoicelyRecorder(ctx)
    var inputConnection: InputConnection? = null
    var currentApp: String? = null
    val chipLang = root.findViewById<TextView>(R.id.voicely_chip_lang)
    val chipTone = root.findViewById<TextView>(R.id.voicely_chip_tone)
    val btnUpdate = root.findViewById<TextView>(R.id.voicely_btn_update)
    val draftView = root.findViewById<TextView>(R.id.voicely_draft)
    val suggestRow = root.findViewById<ViewGroup>(R.id.voicely_suggest_row)
    val suggChips = listOf(
        root.findViewById<TextView>(R.id.voicely_sugg_0),
        root.findViewById<TextView>(R.id.voicely_sugg_1),
        root.findViewById<TextView>(R.id.voicely_sugg_2),
    )
    val btnMic = root.findViewById<TextView>(R.id.voicely_btn_mic)
    val btnPolish = root.findViewById<TextView>(R.id.voicely_btn_polish)
    val btnInsert = root.findViewById<TextView>(R.id.voicely_btn_insert)
    val btnReset = root.findViewById<TextView>(R.id.voicely_btn_reset)

    var draftText: String = ""
    var draftFocused: Boolean = false
    var isRecording: Boolean = false
    var sessionTranscript: String = ""
    var polishedThisSession: Boolean = false
    var suggestJob: Job? = null
    var isBusy: Boolean = false
    var updateLatest: String? = null
    var versionCheckDone: Boolean = false
    var whatsNewChecked: Boolean = false

    init {
        renderChips()
        renderDraft()
        // Dim the mic button when RECORD_AUDIO is not granted. Visual only —
        // pressing the mic opens the app settings in that case.
        btnMic.alpha = if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
            == android.content.pm.PackageManager.PERMISSION_GRANTED) 1.0f else 0.45f
        clearSuggestions()
        // Explicitly enable clicks + focusable on every interactive view.
        listOf(chipLang, chipTone, btnUpdate, draftView, btnMic, btnPolish, btnInsert, btnReset)
            .plus(suggChips)
            .forEach { it.isClickable = true; it.isFocusable = true }

        chipLang.setOnClickListener { v ->
            val popup = PopupMenu(ctx, v)
            // Menu item ids are indices into Languages.ALL, which the click handler relies on to
            // look the language back up.
            Languages.ALL.forEachIndexed { i, lang -> popup.menu.add(Menu.NONE, i, i, lang.menuLabel) }
            popup.setOnMenuItemClickListener { item ->
                prefs.value.edit().putString("lang", Languages.ALL[item.itemId].code).apply()
                renderChips()
                true
            }
            popup.show()
        }
        // Long-press the language chip to review the learned-words memory.
        // Multi-select list dialog: each row has a checkbox. "Remove selected"
        // drops only the ticked entries; "Clear all" wipes the whole memory;
        // cancel dismisses without changes.
        chipLang.setOnLongClickListener {
            val learned = prefs.learnedWords
            imeDialogBuilder()?.apply {
                if (learned.isEmpty()) {
                    setTitle("Learned words")
                    setMessage("No learned words yet. When Talkboard mishears a name, fix it in your draft before inserting and it'll remember the correct spelling here.")
                    setPositiveButton(android.R.string.ok) { d, _ -> d.dismiss() }
                    showImeDialog(create())
                } else {
                    // items, checked and learned share indices, all taken from the list as it was
                    // when the dialog opened.
                    val items = learned.toTypedArray<CharSequence>()
                    val checked = BooleanArray(learned.size)
                    setTitle("Learned words (${learned.size}) — tap to select")
                    setMultiChoiceItems(items, checked) { _, which, isChecked ->
                        checked[which] = isChecked
                    }
                    setPositiveButton("Remove selected") { d, _ ->
                        val toRemove = learned.filterIndexed { i, _ -> checked[i] }
                        if (toRemove.isNotEmpty()) {
                            // Matching is case-insensitive and ignores surrounding spaces, so
                            // ticking "Anna" also removes a stored " anna".
                            val needles = toRemove.map { it.lowercase().trim() }.toHashSet()
                            // Filters the current stored list rather than the snapshot, so entries
                            // added while the dialog was open are kept.
                            prefs.learnedWords = prefs.learnedWords.filterNot {
                                it.lowercase().trim() in needles
                            }
                            Toast.makeText(ctx, "Removed ${toRemove.size} word(s)", Toast.LENGTH_SHORT).show()
                        }
                        d.dismiss()
                    }
                    setNeutralButton("Clear all") { d, _ ->
                        prefs.learnedWords = emptyList()
                        Toast.makeText(ctx, "Cleared all learned words", Toast.LENGTH_SHORT).show()
                        d.dismiss()
                    }
                    setNegativeButton(android.R.string.cancel) { d, _ -> d.dismiss() }
                    showImeDialog(create())
                }
            }
            true
        }
        chipTone.setOnClickListener { v ->
            val popup = PopupMenu(ctx, v)
            // The first value of each pair is the stored key; "auto" is never stored and instead
            // means the tone_override key is absent.
            val options = listOf(
                "auto" to ctx.getString(R.string.voicely_tone_auto),
                "casual" to ctx.getString(R.string.voicely_tone_casual),
                "formal" to ctx.getString(R.string.voicely_tone_formal),
                "professional" to ctx.getString(R.string.voicely_tone_professional),
                "friendly" to ctx.getString(R.string.voicely_tone_friendly),
            )
            options.forEachIndexed { i, (_, label) -> popup.menu.add(Menu.NONE, i, i, label) }
            popup.setOnMenuItemClickListener { item ->
                val sel = options[item.itemId].first
                // Removing the key lets effectiveTone fall back to its per-app default.
                if (sel == "auto") prefs.value.edit().remove("tone_override").apply()
                else prefs.value.edit().putString("tone_override", sel).apply()
                renderChips()
                true
            }
            popup.show()
        }
        btnUpdate.setOnClickListener { onUpdateClick() }

        // Tap on the draft area toggles draft focus and the keyboard's gesture forcing.
        draftView.setOnClickListener {
            draftFocused = !draftFocused
            renderDraft()
            applyGestureForce()
        }
        btnPolish.setOnClickListener {
            Log.d("Voicely", "polish click: busy=$isBusy draftLen=${draftText.length}")
            when {
                isBusy -> Toast.makeText(ctx, "Working on it…", Toast.LENGTH_SHORT).show()
                draftText.isBlank() -> {
                    draftFocused = true
                    renderDraft()
                    applyGestureForce()
                    Toast.makeText(ctx, "Type or speak something first.", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    // The request works on a copy, so typing during the request does not change
                    // what is sent.
                    val snapshot = draftText
                    // Set busy before launching so a second tap before the request starts is
                    // already refused.
                    isBusy = true
                    btnPolish.text = ctx.getString(R.string.voicely_btn_polishing)
                    btnPolish.isEnabled = false
                    scope.launch { polish(snapshot) }
                }
            }
        }
        btnInsert.setOnClickListener {
            Log.d("Voicely", "insert click: draftLen=${draftText.length} hasIC=${inputConnection != null}")
            if (draftText.isBlank()) {
                Toast.makeText(ctx, "Nothing to insert. Polish first.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val ic = inputConnection
            if (ic == null) {
                Toast.makeText(ctx, "No active text field. Tap one in the app first.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Auto-learn from session: if the user inserts without polishing,
            // treat the differences between the raw transcript and the edited
            // draft as corrections and remember them.
            if (!polishedThisSession && sessionTranscript.isNotBlank() && draftText.isNotBlank()) {
                // A learning failure is only logged and never blocks the insert below.
                try {
                    val learned = extractCorrections(sessionTranscript, draftText)
                    if (learned.isNotEmpty()) {
                        prefs.addLearnedWords(learned)
                        Log.d("Voicely", "auto-learned: $learned")
                    }
                } catch (t: Throwable) {
                    Log.w("Voicely", "auto-learn failed", t)
                }
            }
            // A cursor position of 1 puts the host field's cursor just after the inserted text.
            ic.commitText(draftText, 1)
            // After inserting, the whole session resets so the next transcript is not compared
            // against this one.
            draftText = ""
            draftFocused = false
            sessionTranscript = ""
            polishedThisSession = false
            suggestJob?.cancel()
            renderDraft()
            applyGestureForce()
            clearSuggestions()
        }
        btnReset.setOnClickListener {
            Log.d("Voicely", "reset click")
            // Nothing to clear, so the redraw is skipped.
            if (draftText.isEmpty() && !draftFocused) return@setOnClickListener
            draftText = ""
            draftFocused = false
            sessionTranscript = ""
            polishedThisSession = false
            suggestJob?.cancel()
            renderDraft()
            applyGestureForce()
            clearSuggestions()
        }
        // Predictive chips — tap replaces the draft with the suggestion.
        suggChips.forEachIndexed { idx, chip ->
            chip.setOnClickListener {
                val suggestion = chip.text?.toString().orEmpty()
                // A blank chip is an empty slot left by clearSuggestions or renderSuggestions.
                if (suggestion.isBlank()) return@setOnClickListener
                Log.d("Voicely", "sugg $idx click: ${suggestion.take(40)}")
                draftText = suggestion
                draftFocused = true
                suggestJob?.cancel()
                renderDraft()
                applyGestureForce()
                clearSuggestions()
            }
        }
        // Press-and-hold: DOWN starts recording, UP or CANCEL ends it. DOWN must return true or UP
        // and CANCEL are never delivered.
        btnMic.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    val haveMic = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED
                    Log.d("Voicely", "mic down: busy=$isBusy hasPerm=$haveMic")
                    when {
                        isBusy -> Toast.makeText(ctx, "Working on it…", Toast.LENGTH_SHORT).show()
                        haveMic -> {
                            // Any earlier recorder is closed first so a leftover one is never
                            // reused.
                            recorder.stop()  // close anything stale
                            // The timestamp gives each press its own file in the cache directory.
                            recorder.outputFile = File(ctx.cacheDir, "voicely_${System.currentTimeMillis()}.m4a")
                            var mr: MediaRecorder? = null
                            try {
                                // MPEG_4 container with AAC audio, 16 kHz mono from the MIC source.
                                recorder.mediaRecorder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                    MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()).also { mr = it }.apply {
                                    // MediaRecorder has to be configured in this order: source,
                                    // then format, then encoder and its parameters, then output
                                    // file, prepare and start. Calling them out of order throws
                                    // IllegalStateException.
                                    setAudioSource(MediaRecorder.AudioSource.MIC)
                                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                                    setAudioChannels(1)
                                    setAudioSamplingRate(16000)
                                    // 32000 bits per second is about 4 KB per second, so a 10 s
                                    // clip is roughly 40 KB.
                                    setAudioEncodingBitRate(32000)
                                    setOutputFile(recorder.outputFile!!.absolutePath)
                                    prepare()
                                    start()
                                }
                            } catch (t: Throwable) {
                                Log.w("Voicely", "recorder start failed", t)
                                mr?.release()
                                // The file name is cleared so the failed attempt is not later
                                // taken for a recording.
                                recorder.outputFile = null
                                Toast.makeText(ctx, "Mic could not start. Try again.", Toast.LENGTH_SHORT).show()
                                return@setOnTouchListener true
                            }
                            // Only set once start() succeeded, so onMicUp ignores presses where
                            // recording never began.
                            isRecording = true
                            v.isSelected = true
                            draftView.text = ctx.getString(R.string.voicely_mic_recording)
                        }
                        else -> {
                            // Mic not granted: open the app's settings page so the
                            // user can allow it.
                            try {
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.fromParts("package", ctx.packageName, null))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                ctx.startActivity(intent)
                                Toast.makeText(ctx,
                                    "Open Permissions → Microphone → Allow. Then return here and hold mic to speak.",
                                    Toast.LENGTH_LONG).show()
                            } catch (t: Throwable) {
                                Log.w("Voicely", "open app settings failed", t)
                                Toast.makeText(ctx,
                                    "Grant mic in Settings → Apps → Talkboard → Permissions.",
                                    Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                    true
                }
                // UP keeps the recording and sends it for transcription; CANCEL throws it away.
                MotionEvent.ACTION_UP -> { onMicUp(v, cancelled = false); true }
                MotionEvent.ACTION_CANCEL -> { onMicUp(v, cancelled = true); true }
                else -> false
            }
        }

        renderVersionLabel()
        if (!versionCheckDone) {
            versionCheckDone = true
            scope.launch { checkForUpdate() }
        }
    }

    /** Replace the in-progress word in the draft with [suggestion], followed
     *  by a trailing space, and schedule new suggestions. The in-progress
     *  partial word is everything after the last whitespace; if the draft
     *  ends with whitespace there's no partial and the suggestion is just
     *  appended. */
    fun commitWordToDraft(suggestion: String) {
        // Example: draft "say hel" plus "hello" gives "say hello "; draft "say " plus "hello"
        // gives "say hello "; draft "hel" plus "hello" gives "hello ".
        val trimmed = if (draftText.isEmpty() || draftText.last().isWhitespace()) {
            draftText
        } else {
            val cut = draftText.indexOfLast { it.isWhitespace() }
            // The cut keeps everything up to and including the last whitespace; with no whitespace
            // the whole draft is the partial word.
            if (cut >= 0) draftText.substring(0, cut + 1) else ""
        }
        draftText = "$trimmed$suggestion "
        renderDraft()
        scheduleSuggest()
    }

    /**
     * Returns true when the key went into the draft. Returns false when the caller should handle
     * it as usual, either because the draft is unfocused or the code point is not positive.
     */
    fun onTypedCodePoint(codePoint: Int): Boolean {
        if (!draftFocused || codePoint <= 0) return false
        // toChars yields two UTF-16 units for code points above U+FFFF.
        draftText += String(Character.toChars(codePoint))
        renderDraft()
        scheduleSuggest()
        return true
    }

    fun onBackspace(): Boolean {
        if (!draftFocused) return false
        // While focused, backspace on an empty draft is consumed so it never deletes in the host
        // field.
        if (draftText.isEmpty()) return true  // swallow
        draftText = draftText.dropLast(Character.charCount(draftText.codePointBefore(draftText.length)))
        renderDraft()
        scheduleSuggest()
        return true
    }

    fun onMicUp(v: View, cancelled: Boolean) {
        v.isSelected = false
        // Release after a press that never started recording only resets the button state.
        if (!isRecording) return
        isRecording = false
        if (cancelled) {
            recorder.mediaRecorder?.let { mr ->
                recorder.mediaRecorder = null
                // stop() throws when almost no audio was captured, as with a very short press, so
                // both calls are guarded.
                try { mr.stop() } catch (_: Throwable) {}
                try { mr.release() } catch (_: Throwable) {}
                recorder.outputFile?.delete()
                recorder.outputFile = null
            }
            renderDraft()
            return
        }
        // A null result from stop() means there is nothing to transcribe; the draft is just
        // redrawn.
        val wav = recorder.stop() ?: run { renderDraft(); return }
        draftFocused = true
        renderDraft()
        applyGestureForce()
        draftView.text = ctx.getString(R.string.voicely_mic_transcribing)
        // Set before launching so mic and polish presses are refused while transcription runs.
        isBusy = true
        scope.launch { transcribe(wav) }
    }

    /** Sends the recording for transcription: the text is added to the draft and to the session
     *  transcript. Busy ends and the recording is deleted either way. */
    private suspend fun transcribe(wav: File) {
        try {
            val lang = prefs.value.getString("lang", "en") ?: "en"
            val text = withContext(Dispatchers.IO) {
                VoicelyApi.transcribe(prefs.deviceId, wav, lang, prefs.learnedWords)
            }
            draftText = "$draftText $text".trim()
            sessionTranscript = "$sessionTranscript $text".trim()
        } catch (t: Throwable) {
            Log.w("Voicely", "transcribe failed", t)
            Toast.makeText(ctx, "Transcription failed. Try again.", Toast.LENGTH_SHORT).show()
        } finally {
            isBusy = false
            wav.delete()
        }
        renderDraft()
        scheduleSuggest()
    }

    /** Replaces the draft with the server's polished [snapshot] and restores the polish button. */
    private suspend fun polish(snapshot: String) {
        try {
            val lang = prefs.value.getString("lang", "en") ?: "en"
            val tone = effectiveTone()
            val app = currentApp
            draftText = withContext(Dispatchers.IO) {
                VoicelyApi.polish(prefs.deviceId, snapshot, lang, tone, app, prefs.learnedWords)
            }
            polishedThisSession = true
            renderDraft()
        } catch (t: Throwable) {
            Log.w("Voicely", "polish failed", t)
            Toast.makeText(ctx, "Polish failed. Try again.", Toast.LENGTH_SHORT).show()
        } finally {
            isBusy = false
            btnPolish.text = ctx.getString(R.string.voicely_btn_polish)
            btnPolish.isEnabled = true
        }
    }

    /** The words of the edited [draft] that the raw [transcript] lacks, compared ignoring case. */
    fun extractCorrections(transcript: String, draft: String): List<String> {
        val word = Regex("[\\p{L}\\p{N}']+")
        val heard = word.findAll(transcript).map { it.value.lowercase() }.toHashSet()
        return word.findAll(draft).map { it.value }.filter { it.lowercase() !in heard }.distinct().toList()
    }

    /** Tell the current keyboard view to force gesture handling while the
     *  draft is focused. Called on every draft focus change; failures are
     *  only logged. */
    fun applyGestureForce() {
        try {
            // With no keyboard view yet there is nothing to update.
            val kv = ctx.mKeyboardSwitcher.mKeyboardView ?: return
            kv.setGestureForceEnabledForChrome(draftFocused)
        } catch (t: Throwable) {
            Log.w("Voicely", "applyGestureForce failed", t)
        }
    }

    fun scheduleSuggest() {
        // Debounce: each edit cancels the pending request, so suggestions are only fetched after
        // 1.5 s without input.
        suggestJob?.cancel()
        if (draftText.isBlank()) { clearSuggestions(); return }
        suggestJob = scope.launch { suggestAfterDelay() }
    }

    private suspend fun suggestAfterDelay() {
        // Cancelling during delay or withContext throws CancellationException, so a stale result
        // is never rendered. The exception lands in the catch below and is logged.
        delay(1500)
        try {
            // Inputs are read on the main thread before switching to IO.
            val text = draftText
            val lang = prefs.value.getString("lang", "en") ?: "en"
            val tone = effectiveTone()
            val app = currentApp
            val items = withContext(Dispatchers.IO) {
                VoicelyApi.rewrite(prefs.deviceId, text, lang, tone, app)
            }
            renderSuggestions(items)
        } catch (t: Throwable) {
            Log.w("Voicely", "suggest failed", t)
        }
    }

    fun effectiveTone(): String {
        // A stored override wins; otherwise the tone depends on the host app's package, with
        // "casual" for any app not listed.
        prefs.value.getString("tone_override", null)?.let { return it }
        return when (currentApp) {
            "com.google.android.gm" -> "formal"
            "com.linkedin.android" -> "professional"
            "com.facebook.katana" -> "friendly"
            else -> "casual"
        }
    }

    fun renderChips() {
        val code = prefs.value.getString("lang", "en") ?: "en"
        // An unknown stored code falls back to the first language.
        val active = Languages.ALL.firstOrNull { it.code == code } ?: Languages.ALL[0]
        chipLang.text = active.chipLabel
        chipLang.isSelected = true
        chipLang.setTextColor(0xFF06120C.toInt())
        val tone = effectiveTone()
        chipTone.text = when (tone) {
            "casual" -> ctx.getString(R.string.voicely_tone_casual)
            "formal" -> ctx.getString(R.string.voicely_tone_formal)
            "professional" -> ctx.getString(R.string.voicely_tone_professional)
            "friendly" -> ctx.getString(R.string.voicely_tone_friendly)
            else -> "?"
        }
        // Dimmed while the tone is chosen automatically, full opacity when overridden.
        chipTone.alpha = if (prefs.value.getString("tone_override", null) == null) 0.85f else 1.0f
    }

    fun renderDraft() {
        // The cursor glyph is for display only and never becomes part of draftText.
        val draftDisplay = if (draftFocused) "$draftText▎" else draftText
        draftView.text = draftDisplay
        draftView.isSelected = draftFocused
        // Refresh so the drawable and text-color selectors follow the
        // current selected state.
        draftView.refreshDrawableState()
    }

    private fun renderSuggestions(items: List<String>) {
        // At most three chips. Unused chips become INVISIBLE so the filled ones keep their
        // positions; with no items the whole row is GONE.
        val top = items.take(3)
        if (top.isEmpty()) { clearSuggestions(); return }
        suggChips.forEachIndexed { i, chip ->
            if (i < top.size) { chip.text = top[i]; chip.visibility = View.VISIBLE }
            else { chip.text = ""; chip.visibility = View.INVISIBLE }
        }
        suggestRow.visibility = View.VISIBLE
    }

    fun clearSuggestions() {
        suggChips.forEach { it.text = "" }
        suggestRow.visibility = View.GONE
    }

    /** Shared IME-context dialog builder using Theme.DeviceDefault.Dialog.Alert.
     *  Returns null while the IME window has no token yet. */
    fun imeDialogBuilder(): AlertDialog.Builder? {
        // A dialog shown from a service needs the keyboard window's token; without it show() would
        // throw.
        if (root.windowToken == null) return null
        val themed = ContextThemeWrapper(ctx, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        return AlertDialog.Builder(themed)
    }

    /** Dialog-show wrapper that attaches the IME's window token so the dialog
     *  is attached to the keyboard window. Wrapped in try/catch so a failure
     *  to show is logged and reported as false instead of crashing the IME. */
    fun showImeDialog(dialog: AlertDialog): Boolean {
        val token = root.windowToken ?: return false
        try {
            dialog.window?.let { w ->
                val attr = w.attributes
                // Without this token the window manager rejects the dialog with BadTokenException.
                attr.token = token
                w.attributes = attr
                w.setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG)
                // Stops the dialog from acting as a focus target for an input method.
                w.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            }
            dialog.show()
            return true
        } catch (t: Throwable) {
            Log.w("Voicely", "ime dialog show failed", t)
            return false
        }
    }

    /** Fetch the server's version info once per view lifecycle. If its
     *  apk_version is newer than the installed version, show a "↻ vX.Y.Z"
     *  affordance in place of the static version label. Runs last in init,
     *  gated by [versionCheckDone], and any failure is only logged. Network
     *  calls run off the main thread via [Dispatchers.IO]. */
    private suspend fun checkForUpdate() {
        try {
            val json = withContext(Dispatchers.IO) { VoicelyApi.version(prefs.deviceId) }
            val remote = json.optString("apk_version", "")
            // A missing apk_version yields "", so a reply without the key is treated as no update.
            if (remote.isBlank() || !isNewer(remote)) return
            updateLatest = remote
            renderVersionLabel()
            Log.d("Voicely", "update available: installed=0.5.0 latest=$remote")
            maybeShowUpdatePrompt(remote)
        } catch (t: Throwable) {
            Log.w("Voicely", "version check failed", t)
            // Silent — the label just stays as the installed version.
        }
    }

    /** Show a one-time "Update available" dialog when a newer version is
     *  detected. Remembers the prompted version in SharedPreferences so the
     *  user isn't nagged on every IME show. "Later" suppresses future prompts
     *  for this specific version; a future, higher version re-triggers it. */
    private fun maybeShowUpdatePrompt(remote: String) {
        val lastPrompted = prefs.value.getString("last_prompted_version", null)
        // Prompts once per remote version; a different newer version prompts again.
        if (lastPrompted == remote) return
        val builder = imeDialogBuilder() ?: return
        val dialog = builder
            .setTitle("Update available")
            .setMessage("Talkboard v$remote is available (you have v0.5.0). Update now?")
            .setPositiveButton("Update") { d, _ ->
                d.dismiss()
                onUpdateClick()
            }
            .setNegativeButton("Later") { d, _ -> d.dismiss() }
            .setCancelable(true)
            .setOnDismissListener {
                // The dismiss listener runs for Update, Later and back/outside taps alike, so any
                // close records the version.
                prefs.value.edit().putString("last_prompted_version", remote).apply()
            }
            .create()
        val shown = showImeDialog(dialog)
        if (!shown) {
            // Couldn't show — still record the version so we don't re-attempt.
            prefs.value.edit().putString("last_prompted_version", remote).apply()
        }
    }

    /** One-shot "what's new" announcement for [whatsNewTarget]. Stored as
     *  `last_seen_version`; dismissing the dialog marks the version as seen. */
    private val whatsNewTarget: String = "0.5.0"

    fun scheduleWhatsNew(attempt: Int) {
        if (whatsNewChecked) return
        // The IME window takes a few frames to attach. If we mount the dialog
        // before the token is valid, showImeDialog bails. Retry up to five
        // times, 200 ms apart.
        if (root.windowToken == null && attempt < 5) {
            // At most five retries, about 1 s in total. After that, a still-missing token makes
            // imeDialogBuilder return null and this returns without setting whatsNewChecked, so a
            // later call can try again.
            root.postDelayed({ scheduleWhatsNew(attempt + 1) }, 200L)
            return
        }
        val lastSeen = prefs.value.getString("last_seen_version", null)
        if (lastSeen == whatsNewTarget) {
            whatsNewChecked = true  // already seen; no-op.
            return
        }
        val builder = imeDialogBuilder() ?: return
        // Set before showing so a re-entrant call cannot open a second dialog.
        whatsNewChecked = true
        val dialog = builder
            .setTitle("What's new in v$whatsNewTarget")
            .setMessage(
                "• New name! Voicely is now Talkboard, with a new home at talkboard.example. " +
                "Everything works the same — your learned words and settings carry over.\n\n" +
                "• Future updates now come from talkboard.example."
            )
            .setPositiveButton(android.R.string.ok) { d, _ -> d.dismiss() }
            .setCancelable(true)
            .setOnDismissListener {
                prefs.value.edit().putString("last_seen_version", whatsNewTarget).apply()
            }
            .create()
        if (!showImeDialog(dialog)) {
            // Couldn't show — record the flag anyway so we don't retry forever.
            prefs.value.edit().putString("last_seen_version", whatsNewTarget).apply()
        }
    }

    fun renderVersionLabel() {
        val latest = updateLatest
        if (latest != null) {
            btnUpdate.text = "↻ v$latest"
            btnUpdate.setTextColor(0xFF9AE66E.toInt())  // green for update affordance
        } else {
            btnUpdate.text = "v0.5.0"
            btnUpdate.setTextColor(0xFF7C8C80.toInt())
        }
        btnUpdate.visibility = View.VISIBLE
    }

    /** True if [remote] is a strictly higher version than the installed
     *  0.5.0. Compares numeric components left-to-right so "0.4.10" > "0.4.9"
     *  (lexicographic compare would say the opposite) and so "0.10.0" >
     *  "0.9.0". Non-numeric trailing tags (e.g. "-beta") are ignored — only
     *  the numeric prefix of each component matters. */
    private fun isNewer(remote: String): Boolean {
        // Each component keeps only its leading digits, so "1.2-beta" becomes [1, 2]. A component
        // with no leading digits is dropped.
        fun nums(v: String): List<Int> =
            v.split(".").mapNotNull { part ->
                val digits = part.takeWhile { it.isDigit() }
                digits.toIntOrNull()
            }
        val rHead = nums(remote)
        val iHead = nums("0.5.0")
        val n = maxOf(rHead.size, iHead.size)
        // Missing components count as 0. "0.5" equals "0.5.0" and is not newer; "0.5.1" is newer
        // because 1 > 0 in the third place.
        for (i in 0 until n) {
            val rv = rHead.getOrNull(i) ?: 0
            val iv = iHead.getOrNull(i) ?: 0
            if (rv != iv) return rv > iv
        }
        return false
    }

    fun onUpdateClick() {
        // With no newer version known, tapping the label only reports the installed version.
        if (updateLatest == null) {
            Toast.makeText(ctx, "You're on the latest version (v0.5.0)", Toast.LENGTH_SHORT).show()
            return
        }
        // Open the APK URL in the system browser.
        try {
            val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://talkboard.example/talkboard.apk"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (t: Throwable) {
            Log.w("Voicely", "open update url failed", t)
            Toast.makeText(ctx, "Visit talkboard.example to update.", Toast.LENGTH_LONG).show()
        }
    }
}
