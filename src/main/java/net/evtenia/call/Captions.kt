package net.evtenia.call

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FilterInputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Request
import org.json.JSONObject

// ── On-device live captions ─────────────────────────────────────────────────
//
// Vosk runs the recognition on the phone.  One language model is downloaded
// once from alphacephei.com and stored in app-private storage.
object Captions {
    /**
     * model is both the archive's base name and the folder it is unpacked into.
     */
    data class Lang(val code: String, val name: String, val model: String)

    /** Small Vosk models offered for captions. */
    val LANGS = listOf(
        Lang("en", "English", "vosk-model-small-en-us-0.15"),
        Lang("fr", "Français", "vosk-model-small-fr-0.22"),
        Lang("es", "Español", "vosk-model-small-es-0.42"),
        Lang("de", "Deutsch", "vosk-model-small-de-0.15"),
        Lang("pt", "Português", "vosk-model-small-pt-0.3"),
        Lang("it", "Italiano", "vosk-model-small-it-0.22"),
        Lang("nl", "Nederlands", "vosk-model-small-nl-0.22"),
        Lang("ru", "Русский", "vosk-model-small-ru-0.22"),
        Lang("uk", "Українська", "vosk-model-small-uk-v3-small"),
        Lang("tr", "Türkçe", "vosk-model-small-tr-0.3"),
        Lang("hi", "हिन्दी", "vosk-model-small-hi-0.22"),
        Lang("zh", "中文", "vosk-model-small-cn-0.22"),
        Lang("ja", "日本語", "vosk-model-small-ja-0.22"),
        Lang("ko", "한국어", "vosk-model-small-ko-0.22"),
        Lang("fa", "فارسی", "vosk-model-small-fa-0.5"),
        Lang("vi", "Tiếng Việt", "vosk-model-small-vn-0.4"),
    )

    sealed interface Phase {
        data object Off : Phase

        data class Downloading(val pct: Int) : Phase // 0-99
        data object Loading : Phase
        data object Listening : Phase
        data class Failed(val msg: String) : Phase
    }

    val phase = MutableStateFlow<Phase>(Phase.Off)
    val lang = MutableStateFlow("en")

    /** Receives recognized text; the flag is true for a final result, false for a partial one. */
    @Volatile var sink: ((String, Boolean) -> Unit)? = null

    private lateinit var app: Context
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null

    // PCM frames queued by feed() for the recognizer coroutine.  Drop-oldest
    // on overflow: live captions must track "now", not replay a backlog.
    internal val pcm = Channel<Triple<ByteArray, Int, Int>>(64, BufferOverflow.DROP_OLDEST)

    // Written by the recognizer coroutine and stop(), read by feed() on the
    // audio thread.
    @Volatile private var listening = false

    /**
     * Must run before dir(), which reads app.
     */
    fun init(ctx: Context) {
        app = ctx.applicationContext
        lang.value = Api.prefs.cLang
    }

    internal fun dir(): File {
        val d = File(app.filesDir, "vosk")
        d.mkdirs()
        return d
    }

    /**
     * An unknown code counts as not downloaded.
     */
    fun downloaded(code: String): Boolean {
        val l = LANGS.firstOrNull { it.code == code } ?: return false
        val d = File(dir(), l.model)
        // Either marker counts as an installed model.
        return File(d, "conf").exists() || File(d, "am").exists()
    }

    internal var model: org.vosk.Model? = null

    /** Turn captions on for [code]: download+unzip on first use, then run. */
    fun start(code: String) {
        val lang = LANGS.firstOrNull { it.code == code } ?: return
        // Ensures a single recognizer job and closes the previous model first.
        stop()
        this.lang.value = code
        Api.prefs.cLang = code
        job = scope.launch {
            // Declared outside try so that finally closes it however the loop ends (stop() ends
            // it by cancellation).
            var rec: org.vosk.Recognizer? = null
            try {
                val d = File(dir(), lang.model)
                // list() is null when the folder is missing; both null and empty trigger a
                // download.
                if (d.list()?.isNotEmpty() != true) fetch(lang, d)
                phase.value = Phase.Loading
                // Loading isn't cancellable, so a model loaded after stop() is closed here, not lost.
                val m = withContext(Dispatchers.IO + NonCancellable) { org.vosk.Model(d.path) }
                if (!isActive) { m.close(); return@launch }
                model = m
                listening = true
                phase.value = Phase.Listening
                var recRate = 0
                var last = ""
                var lastEmit = 0L

                for ((data, len, rate) in pcm) {
                    if (!isActive) break

                    // Created on the first frame and rebuilt whenever the sample rate changes,
                    // since a recognizer is bound to one rate.
                    if (rec == null || rate != recRate) {
                        rec?.close()
                        rec = org.vosk.Recognizer(m, rate.toFloat())
                        recRate = rate
                    }
                    if (rec.acceptWaveForm(data, len)) {
                        val text = JSONObject(rec.result).optString("text").trim()
                        if (text.isNotEmpty()) Captions.sink?.invoke(text, true)
                        // Cleared so the next partial is emitted even if it repeats this text.
                        last = ""
                    } else {
                        val p = JSONObject(rec.partialResult)
                            .optString("partial").trim()
                        val now = System.currentTimeMillis()
                        // Partials go out only when changed and at most once per 400 ms.
                        if (p.isNotEmpty() && p != last && now - lastEmit > 400) {
                            Captions.sink?.invoke(p, false)
                            lastEmit = now
                            last = p
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.w("AlphaCall", "captions", e)
                phase.value = Phase.Failed(e.message ?: "Captions could not start.")
            } finally {
                // Runs however the loop ends, so feed() stops queueing frames.
                listening = false
                rec?.close()
            }
        }
    }

    /** Stop the recognizer and release the model.  A Failed phase is kept;
        any other phase returns to Off. */
    fun stop() {
        listening = false
        job?.cancel()
        job = null
        // Errors while closing are ignored so stop() always completes.
        runCatching { model?.close() }
        model = null
        if (phase.value !is Phase.Failed) phase.value = Phase.Off
    }

    /** Stop and always revert the phase to Off, clearing a failure too. */
    fun off() {
        stop()
        phase.value = Phase.Off
    }

    /** Raw 16-bit PCM from the call audio.  Must not block or do real work:
        the data is copied (downmixed to mono if needed) and queued for the
        coroutine above; the recognizer itself never runs here. */
    fun feed(data: ByteArray, rate: Int, channels: Int) {
        // Frames are dropped while not listening or while the mic is muted.
        if (!listening || !Meetings.ui.value.micOn) return
        val mono = if (channels > 1) {
            // Deinterleave: keep the first channel of each frame.
            val out = ByteArray(data.size / channels)
            var i = 0
            var o = 0
            val stride = channels * 2
            // Copies the first two bytes of every frame; for stereo a frame is 4 bytes, so bytes
            // 0,1,4,5,… go out and out is half the input size.
            while (i + 1 < data.size && o + 1 < out.size) {
                out[o] = data[i]
                out[o + 1] = data[i + 1]
                o += 2
                i += stride
            }
            out
        } else data.copyOf()
        // Never suspends; with 64 frames queued the oldest is discarded.
        pcm.trySend(Triple(mono, mono.size, rate))
    }

    internal suspend fun fetch(l: Lang, into: File) = withContext(Dispatchers.IO) {
        phase.value = Phase.Downloading(0)
        val http = Api.http.newBuilder()
            .readTimeout(2, TimeUnit.MINUTES)
            .build()
        val resp = http.newCall(
            Request.Builder()
                .url("https://alphacephei.com/vosk/models/${l.model}.zip")
                .header("User-Agent", Api.userAgent).build()
        ).execute()
        resp.use { r ->
            if (!r.isSuccessful) error("The ${l.name} caption model could not be downloaded (${r.code}).")
            val body = r.body!!
            // contentLength() is -1 when the size is unknown; the floor of 1 avoids dividing by
            // zero, and the clamp below then keeps the percentage at 99.
            val total = body.contentLength().coerceAtLeast(1)
            val tmp = File(dir(), "${l.model}.part")
            // Clears what a failed earlier attempt left under the .part name.
            tmp.deleteRecursively()
            var read = 0L
            // Counts compressed bytes pulled from the network, so progress tracks the download
            // rather than the extracted size.
            val counting = object : FilterInputStream(body.byteStream()) {
                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    val n = super.read(b, off, len)
                    if (n > 0) {
                        read += n
                        // For example, 5,000,000 of 10,000,000 bytes read gives 50; 100 is never
                        // reported while the download or unzip is still running.
                        phase.value = Phase.Downloading((read * 100 / total).toInt().coerceIn(0, 99))
                    }
                    return n
                }
            }
            ZipInputStream(counting).use { zin ->
                while (true) {
                    val e = zin.nextEntry ?: break
                    // Strip the archive's top folder so the inside becomes
                    // the model root.
                    val rel = e.name.substringAfter('/', "")
                    if (rel.isEmpty()) continue
                    // Any name containing "..", even "a..b", is skipped, so no relative path
                    // climbs above tmp.
                    if (rel.contains("..")) continue
                    val out = File(tmp, rel)
                    if (e.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        out.outputStream().use { zin.copyTo(it) }
                    }
                }
            }
            // Whole archive extracted; move it into place.
            into.deleteRecursively()
            if (!tmp.renameTo(into)) error("Could not store the caption model.")
        }
    }
}
