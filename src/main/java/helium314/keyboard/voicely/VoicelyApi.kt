/*
 * Each public call builds a JSON body with the device id, sends it through post and pulls its
 * result out of the reply. post blocks on the network, so calls must run off the main thread, and
 * a non-200 status or a missing reply field throws.
 */
package helium314.keyboard.voicely

import android.util.Base64
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the keyboard's server: each call POSTs a JSON object to baseUrl/<call> and reads a
 * JSON object back. LatinIME sets baseUrl from its setting at start.
 */
object VoicelyApi {
    /**
     * Volatile, so a value set on one thread is seen by calls made on another.
     */
    @Volatile
    var baseUrl = ""

    fun version(deviceId: String): JSONObject = post("version", JSONObject().put("device_id", deviceId))

    fun rewrite(deviceId: String, text: String, lang: String, tone: String, app: String?): List<String> {
        val suggestions = post("rewrite", textRequest(deviceId, text, lang, tone, app)).getJSONArray("suggestions")
        // The suggestions array is copied in order, and an empty array gives an empty list.
        return List(suggestions.length()) { suggestions.getString(it) }
    }

    /** The learned words go along as hints for names and spellings. */
    fun polish(deviceId: String, text: String, lang: String, tone: String, app: String?, hints: List<String>): String =
        post("polish", textRequest(deviceId, text, lang, tone, app).put("hints", JSONArray(hints))).getString("text")

    /**
     * The whole file is read into memory, and NO_WRAP keeps line breaks out of the Base64 string.
     */
    fun transcribe(deviceId: String, audio: File, lang: String, hints: List<String>): String =
        post("transcribe", JSONObject().put("device_id", deviceId).put("lang", lang).put("hints", JSONArray(hints))
            .put("audio", Base64.encodeToString(audio.readBytes(), Base64.NO_WRAP))).getString("text")

    /**
     * org.json's put with a null value leaves the key out, so a null app is not sent at all.
     */
    private fun textRequest(deviceId: String, text: String, lang: String, tone: String, app: String?) =
        JSONObject().put("device_id", deviceId).put("text", text).put("lang", lang).put("tone", tone).put("app", app)

    private fun post(call: String, body: JSONObject): JSONObject {
        // A baseUrl of "x" with the call "rewrite" gives "x/rewrite", so baseUrl takes no trailing
        // slash.
        val conn = URL("$baseUrl/$call").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10_000
            conn.readTimeout = 60_000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            // Any status other than 200, even another 2xx, throws, for example "rewrite: HTTP
            // 500".
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("$call: HTTP ${conn.responseCode}")
            return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            // This runs on every path, including the throw above.
            conn.disconnect()
        }
    }
}
