/*
 * Holds the running recorder and its output file. stop clears each field as it takes it, so a
 * second stop finds nothing and returns null.
 */
package helium314.keyboard.voicely

import android.media.MediaRecorder
import helium314.keyboard.latin.LatinIME
import java.io.File

/** The hold-to-talk recording: the recorder while it runs and the file it writes. */
class VoicelyRecorder(val ctx: LatinIME) {
    var outputFile: File? = null
    var mediaRecorder: MediaRecorder? = null

    /** Ends and releases any recorder; returns the finished recording, or null when there is none. */
    fun stop(): File? {
        mediaRecorder?.let { mr ->
            mediaRecorder = null
            // stop() throws when almost nothing was recorded.
            try { mr.stop() } catch (_: Throwable) {}
            // Errors from release are ignored as well, so stop always goes on to handle the file.
            try { mr.release() } catch (_: Throwable) {}
        }
        val file = outputFile ?: return null
        outputFile = null
        // A zero-length file is deleted, not returned.
        if (file.length() > 0) return file
        file.delete()
        return null
    }
}
