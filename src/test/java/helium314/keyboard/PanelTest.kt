/*
 * Drives the keyboard panel through its own views against the local JSON server. It covers polish,
 * dictation, suggestions, insert, the language and tone chips, learned words, and the update and
 * what's-new prompts. Results are read from toasts, dialogs, started intents and shared
 * preferences through Robolectric shadows. host.until waits for the panel's isBusy flag to drop
 * after a server reply. Tests that need other start conditions call restart, which closes the
 * current host first so only one server and panel are live.
 */
package helium314.keyboard

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The panel's jobs, through its own views, against the stubs/ server. */
@RunWith(AppTestRunner::class)
class PanelTest {
    private var host = KeyboardHost()
    private val chrome get() = host.chrome
    private val prefs get() = chrome.prefs.value

    @After
    fun close() = host.close()

    private fun restart(apkVersion: String = "0.5.0", whatsNewSeen: Boolean = true) {
        host.close()
        host = KeyboardHost(apkVersion, whatsNewSeen)
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun pick(chip: View, index: Int) {
        chip.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's item listener directly with the item at index, so the menu never has
        // to be laid out and tapped.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(index))
    }

    /**
     * The mic button works by touch rather than click, so tests send raw events with zero times
     * and coordinates. DOWN starts recording, UP sends the recording, and CANCEL discards it.
     */
    private fun mic(action: Int) = chrome.btnMic.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    @Test
    fun polishReplacesTheDraft() {
        chrome.btnPolish.performClick()
        assertEquals("Type or speak something first.", toast())
        chrome.draftText = "hello   world. how are you"
        chrome.btnPolish.performClick()
        assertEquals("Polishing…", chrome.btnPolish.text.toString())
        mic(MotionEvent.ACTION_DOWN)
        assertEquals("Working on it…", toast())
        host.until { !chrome.isBusy }
        // The server collapses the run of spaces, capitalises each sentence start and adds a final
        // period. So "hello   world. how are you" becomes "Hello world. How are you."
        assertEquals("Hello world. How are you.", chrome.draftText)
        assertEquals("Polish", chrome.btnPolish.text.toString())
        assertTrue(chrome.polishedThisSession)
    }

    @Test
    fun polishFailureKeepsTheDraft() {
        host.server.stop(0)
        chrome.draftText = "hello"
        chrome.btnPolish.performClick()
        host.until { !chrome.isBusy }
        assertEquals("Polish failed. Try again.", toast())
        assertEquals("hello", chrome.draftText)
        assertTrue(chrome.btnPolish.isEnabled)
    }

    @Test
    fun dictationPutsTheTranscriptIntoTheDraft() {
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        mic(MotionEvent.ACTION_DOWN)
        // outputFile is the recorder's target path, expected under cacheDir. The test fills it
        // before the button is released.
        val recording = chrome.recorder.outputFile!!
        assertEquals(host.app.cacheDir, recording.parentFile)
        recording.writeBytes(ByteArray(1234)) // what the microphone records
        mic(MotionEvent.ACTION_UP)
        host.until { !chrome.isBusy }
        // The server answers transcribe with the byte count of the base64-decoded audio. So this
        // text shows that all 1234 bytes of the file were sent.
        assertEquals("heard 1234 bytes of audio", chrome.draftText)
        assertEquals(chrome.draftText, chrome.sessionTranscript)
        assertFalse(recording.exists())

        mic(MotionEvent.ACTION_DOWN)
        val cancelled = chrome.recorder.outputFile!!.apply { writeBytes(ByteArray(10)) }
        mic(MotionEvent.ACTION_CANCEL)
        assertFalse(cancelled.exists())
        assertEquals("heard 1234 bytes of audio", chrome.draftText)
    }

    @Test
    fun failedTranscriptionIsReportedAndDropped() {
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        host.server.stop(0)
        mic(MotionEvent.ACTION_DOWN)
        val recording = chrome.recorder.outputFile!!.apply { writeBytes(ByteArray(100)) }
        mic(MotionEvent.ACTION_UP)
        host.until { !chrome.isBusy }
        assertEquals("Transcription failed. Try again.", toast())
        assertFalse(recording.exists())
        assertEquals("", chrome.draftText)
    }

    @Test
    fun micWithoutPermissionOpensAppSettings() {
        mic(MotionEvent.ACTION_DOWN)
        // Without RECORD_AUDIO, the press should open this app's page in Settings and never start
        // a recording, which is why outputFile stays null.
        val intent = shadowOf(host.app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:" + host.app.packageName, intent.dataString)
        assertNull(chrome.recorder.outputFile)
    }

    @Test
    fun suggestionsFillTheChipsAndReplaceTheDraft() {
        chrome.draftView.performClick()
        host.type("see you")
        // Moving the fake clock 1.5 s ahead runs any delayed work queued by typing. The reply then
        // arrives on a server thread, and until waits for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        host.until { chrome.suggestRow.visibility == View.VISIBLE }
        // The chips follow the server's rewrite order for a tone other than formal, professional
        // or friendly. First comes the polished text, then the same text with "Hey! " before it,
        // then with " Cheers!" after it.
        assertEquals(listOf("See you.", "Hey! See you.", "See you. Cheers!"), chrome.suggChips.map { it.text.toString() })
        chrome.suggChips[1].performClick()
        assertEquals("Hey! See you.", chrome.draftText)
        assertEquals(View.GONE, chrome.suggestRow.visibility)
        chrome.draftText = "say hel"
        chrome.commitWordToDraft("hello")
        // The partial last word "hel" is expected to be replaced by "hello", followed by a space.
        assertEquals("say hello ", chrome.draftText)
    }

    @Test
    fun insertCommitsTheDraftAndLearnsCorrections() {
        chrome.btnInsert.performClick()
        assertEquals("Nothing to insert. Polish first.", toast())
        chrome.draftView.performClick()
        // The transcript has "jon" where the edited draft has "John", so the differing word is
        // expected to be learned.
        chrome.sessionTranscript = "call jon tomorrow"
        chrome.draftText = "call John tomorrow"
        chrome.btnInsert.performClick()
        assertFalse(host.ime.mKeyboardSwitcher.mKeyboardView!!.gestureForced)
        assertEquals("call John tomorrow", host.field.text.toString())
        assertEquals(listOf("John"), chrome.prefs.learnedWords)
        assertEquals("", chrome.draftText)
        assertEquals("", chrome.sessionTranscript)
    }

    @Test
    fun languageChoiceIsStoredShownAndSent() {
        pick(chrome.chipLang, 1)
        assertEquals("zh", prefs.getString("lang", null))
        assertEquals("中", chrome.chipLang.text.toString())
        chrome.draftText = "ni hao"
        chrome.btnPolish.performClick()
        host.until { !chrome.isBusy }
        // lastRequests keeps the last body of each call, so the polish request can be checked for
        // the chosen language.
        assertEquals("zh", VoicelyServer.lastRequests["polish"]!!.getString("lang"))
    }

    @Test
    fun toneFollowsTheHostAppUntilChosen() {
        // Changing the package name and restarting input simulates a different host app. With no
        // override stored, the tone chip is expected to show the tone tied to that package.
        host.editorInfo.packageName = "com.google.android.gm"
        host.startInput()
        assertEquals("Formal", chrome.chipTone.text.toString())
        pick(chrome.chipTone, 4)
        assertEquals("Friendly", chrome.chipTone.text.toString())
        assertEquals("friendly", prefs.getString("tone_override", null))
        pick(chrome.chipTone, 0)
        assertEquals("Formal", chrome.chipTone.text.toString())
        assertNull(prefs.getString("tone_override", null))
    }

    @Test
    fun learnedWordsKeepTheNewestSpellingOnceUpToTheCap() {
        chrome.prefs.learnedWords = listOf("anna", "Bob")
        chrome.prefs.addLearnedWords(listOf("Anna", " carl ", " "))
        // Words that differ only in case are merged, keeping the newest spelling. Words are
        // trimmed, blanks are dropped and new words come first. So ["anna","Bob"] plus ["Anna","
        // carl "," "] gives ["Anna","carl","Bob"].
        assertEquals(listOf("Anna", "carl", "Bob"), chrome.prefs.learnedWords)
        chrome.prefs.addLearnedWords((1..100).map { "w$it" })
        // Adding 100 new words keeps only the first 80 of them, so the list is capped at 80 and
        // the older words fall off.
        assertEquals((1..80).map { "w$it" }, chrome.prefs.learnedWords)
    }

    @Test
    fun learnedWordsDialogRemovesTheTickedWords() {
        chrome.chipLang.performLongClick()
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("No learned words yet."))
        chrome.prefs.learnedWords = listOf("John", "Anna", "Zoë")
        chrome.chipLang.performLongClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.listView.performItemClick(null, 1, 1)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        assertEquals(listOf("John", "Zoë"), chrome.prefs.learnedWords)
        chrome.chipLang.performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        host.idle()
        assertEquals(emptyList<String>(), chrome.prefs.learnedWords)
    }

    @Test
    fun newerServerVersionOffersTheUpdateOnce() {
        // Comparing 0.10.0 with 0.5.0 checks that version parts are compared as numbers, since as
        // text "0.10.0" would sort before "0.5.0".
        restart(apkVersion = "0.10.0")
        host.until { chrome.updateLatest != null }
        assertEquals("↻ v0.10.0", chrome.btnUpdate.text.toString())
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        assertEquals(Intent.ACTION_VIEW, shadowOf(host.app).nextStartedActivity.action)
        assertEquals("0.10.0", prefs.getString("last_prompted_version", null))
        restart(apkVersion = "0.10.0")
        host.until { chrome.updateLatest != null }
        // After restarting with the same server version, the latest dialog is still the first
        // prompt, because the stored last_prompted_version stops a second offer.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun sameServerVersionIsNoUpdate() {
        // "0.5" from the server must count as the same as the v0.5.0 named in the toast, so a
        // missing trailing part is expected to count as zero.
        restart(apkVersion = "0.5")
        host.until { VoicelyServer.lastRequests["version"] != null }
        host.idle()
        chrome.btnUpdate.performClick()
        assertEquals("You're on the latest version (v0.5.0)", toast())
    }

    @Test
    fun whatsNewShowsOnce() {
        // These preferences outlive the host, and the earlier host stored 0.5.0 as seen. Removing
        // it first is what lets the dialog appear, because a restart with whatsNewSeen false
        // writes nothing.
        prefs.edit().remove("last_seen_version").apply()
        restart(whatsNewSeen = false)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("What's new in v0.5.0", shadowOf(dialog).title.toString())
        dialog.dismiss()
        host.idle()
        assertEquals("0.5.0", prefs.getString("last_seen_version", null))
        restart(whatsNewSeen = false)
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
    }
}
