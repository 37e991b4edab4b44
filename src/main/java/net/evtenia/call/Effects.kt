/*
 * Applies optional camera effects to WebRTC video frames: the effect settings are kept in a shared
 * state flow and saved to preferences, and a processor reads that state for each captured frame.
 * While no effect is on, frames pass straight through; otherwise one frame at a time is downscaled
 * and handed to a single worker thread. That thread rotates the frame upright, may brighten it,
 * converts it to ARGB, asks ML Kit for a person mask, and then blends in a background and/or pans
 * a crop window. It then converts the result back to I420 and sends it to the sink. Backdrop
 * pixels are cached by key and size until the settings change, and the framing crop is carried
 * over from one frame to the next to ease its movement. init must run before anything that touches
 * app.
 */
package net.evtenia.call

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.util.Log

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.Segmenter
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions

import java.io.File
import java.nio.ByteBuffer
import java.util.Random
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

import kotlinx.coroutines.flow.MutableStateFlow

import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink
import org.webrtc.YuvHelper

/**
 * Video effects: background replace/blur (ML Kit segmentation), auto-framing and low-light
 * enhancement, applied by a WebRTC video processor that sits between the camera capturer and its
 * sink. Off by default; frames are downscaled and processed off the capture thread.
 */
object Effects {

    /** Background mode; [Image] draws the backdrop named by [State.image]. */
    enum class Bg { None, Blur, StrongBlur, Image }

    /**
     * Any combination of fields is allowed; only bg == None with both flags false leaves the
     * processor in passthrough.
     */
    data class State(
        val bg: Bg = Bg.None,
        val image: String = "indigo",
        val light: Boolean = false,
        val frame: Boolean = false,
    ) { val active get() = bg != Bg.None || light || frame }

    /**
     * The processor reads this on the capture thread and the worker thread, so a change applies
     * from the next frame.
     */
    val state = MutableStateFlow(State())

    /**
     * Set only by init; setCustom, hasCustom and the custom backdrop all read it and throw if init
     * has not run.
     */
    private lateinit var app: Context

    /**
     * A stored bg name that no longer matches an enum constant falls back to Bg.None instead of
     * failing startup.
     */
    fun init(ctx: Context) {
        app = ctx.applicationContext
        state.value = State(
            bg = runCatching { Bg.valueOf(Api.prefs.fxBg) }.getOrDefault(Bg.None),
            image = Api.prefs.fxImage,
            light = Api.prefs.fxLight,
            frame = Api.prefs.fxFrame,
        )
    }

    /**
     * Clearing bgCache is needed because the cache key holds only the backdrop key and size: after
     * a new custom photo, "custom:640:360" would otherwise keep serving the old pixels.
     */
    fun set(s: State) {
        state.value = s
        with(Api.prefs) { fxBg = s.bg.name; fxImage = s.image; fxLight = s.light; fxFrame = s.frame }
        bgCache = null
    }

    /** The built-in backdrop keys and their display names. */
    val PRESETS = listOf("indigo" to "Indigo", "sunset" to "Sunset", "ocean" to "Ocean", "forest" to "Forest",
                         "bokeh" to "Lights", "office" to "Studio")

    /** Store a user-supplied photo as the custom backdrop, downscaled to at most 1280 px on its long side. */
    fun setCustom(uri: Uri): Boolean = runCatching {
        val src = app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        // The scale is computed from the long side, e.g. a 4000x3000 photo gives s = 0.32 and
        // becomes 1280x960; a smaller photo gives s >= 1 and is saved unscaled. Any failure (null
        // stream, decode failure, write error) makes the whole call return false and leaves the
        // state unchanged.
        val s = 1280f / maxOf(src.width, src.height)
        val scaled = if (s < 1f) Bitmap.createScaledBitmap(src, (src.width * s).toInt(), (src.height * s).toInt(), true) else src
        File(app.filesDir, "effects-bg.jpg").outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        set(state.value.copy(bg = Bg.Image, image = "custom"))
        true
    }.getOrDefault(false)

    fun hasCustom() = File(app.filesDir, "effects-bg.jpg").exists()

    /**
     * Renders a preview through the same drawing code as live frames, but it bypasses bgCache, so
     * each call draws a new bitmap.
     */
    fun swatch(key: String, w: Int = 96, h: Int = 64): Bitmap = background(key, w, h)

    // ───────────────────────────────────────────────────────────── the per-frame pipeline

    private var segmenter: Segmenter? = null
    /**
     * A single thread runs every process call, so segmenter, bgCache, crop, spent and frames are
     * only ever touched from one thread while frames are being processed.
     */
    private val exec = Executors.newSingleThreadExecutor { r ->
        Thread(r, "alphacall-effects").apply { priority = Thread.NORM_PRIORITY + 1 }
    }
    /**
     * Running totals of processing time and frame count, reset after each log line every 150
     * frames.
     */
    private var spent = 0L
    private var frames = 0L

    /** I420 in, I420 out, all at the source frame's own (rotated) size. */
    private fun process(src: VideoFrame.I420Buffer, rot: Int): VideoFrame.Buffer {
        // The state is read once, so one frame uses one consistent set of settings even if set()
        // runs in the middle.
        val st = state.value
        // For 90 or 270 degrees the width and height swap, so w and h below must be read from the
        // rotated buffer, not from src.
        val img = rotate(src, rot)              // upright before segmentation
        val w = img.width; val h = img.height
        if (st.light) brighten(img)

        // This path skips the ARGB round trip entirely, which makes it the cheapest
        // non-passthrough case.
        if (st.bg == Bg.None && !st.frame) return img    // light only: keep brightened I420
        // After this point img is released and only argb holds the pixels.
        val argb = toArgb(img); img.release()
        var bmp = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888)
        // The result is null when segmentation fails or times out; the frame is then delivered
        // with no background change and no framing.
        val alpha = segment(bmp, w, h)

        // Replace/blur the background by person mask, smoothed over a soft edge ramp.
        val out = if (st.bg != Bg.None && alpha != null) {
            // Blur factors: on a 640x360 frame, Blur (10) shrinks to 64x36 and StrongBlur (22)
            // shrinks to 29x16 before scaling back up.
            val bg = when (st.bg) {
                Bg.Blur, Bg.StrongBlur -> blur(bmp, if (st.bg == Bg.Blur) 10 else 22)
                else -> bgPixels(st.image, w, h)
            }
            // Mask values at or below lo count as pure background and values at or above hi count
            // as pure person; values in between ramp linearly. For example, a = 0.55 gives m = 0.2
            // / 0.4 = 0.5, an even blend.
            val lo = 0.35f; val hi = 0.75f
            IntArray(w * h) { i ->
                val a = alpha[i]
                val m = when { a <= lo -> 0f; a >= hi -> 1f; else -> (a - lo) / (hi - lo) }
                // mix weights its second argument by m, so m is the person's share of the blended
                // pixel.
                if (m >= 1f) argb[i] else if (m <= 0f) bg[i]
                else mix(bg[i], argb[i], m)
            }
        } else argb
        bmp = Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
        // Framing runs after compositing, so the pan moves the replaced background along with the
        // person.
        if (st.frame && alpha != null) bmp = frameOn(bmp, alpha, w, h)
        return toI420(bmp)
    }

    // ────────────────────────────────────────────────────────────── segmentation (ML Kit)

    private fun segment(bmp: Bitmap, w: Int, h: Int): FloatArray? {
        // The segmenter is created lazily on the first frame that needs it and then reused; stream
        // mode suits consecutive video frames.
        val s = segmenter ?: Segmentation.getClient(SelfieSegmenterOptions.Builder()
            .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE).build()).also { segmenter = it }
        val mask = runCatching {
            // Wait at most 400 ms; without a mask the frame gets no background or framing.
            Tasks.await(s.process(InputImage.fromBitmap(bmp, 0)), 400, TimeUnit.MILLISECONDS)
        }.getOrNull() ?: return null
        val buf = mask.buffer; buf.rewind()
        val mw = mask.width; val mh = mask.height
        val m = FloatArray(w * h)
        // When the mask already matches the frame size, it is copied in buffer order with no
        // resampling.
        if (mw == w && mh == h) { for (i in m.indices) m[i] = buf.float; return m }
        // Nearest-neighbor resample the mask back to frame size.
        val raw = FloatArray(mw * mh) { buf.float }
        for (y in 0 until h) {
            // Integer division maps each frame row and column to a mask cell; e.g. with mh = 180
            // and h = 360, rows 0 and 1 both read mask row 0.
            val sy = y * mh / h
            for (x in 0 until w) m[y * w + x] = raw[sy * mw + x * mw / w]
        }
        return m
    }

    // ──────────────────────────────────────────────────────────────────────── backgrounds

    private var bgCache: Pair<String, IntArray>? = null

    private fun blur(bmp: Bitmap, factor: Int): IntArray {
        val w = bmp.width; val h = bmp.height
        // The maxOf floors keep every intermediate bitmap at least 2 px on each side, so very
        // small frames do not scale to zero.
        val small = Bitmap.createScaledBitmap(bmp, maxOf(2, w / factor), maxOf(2, h / factor), true)
        // A second pass at extra softness, then up to full size.
        val soft = Bitmap.createScaledBitmap(
            Bitmap.createScaledBitmap(small, maxOf(4, w / (factor / 2)), maxOf(4, h / (factor / 2)), true),
            maxOf(2, w / factor), maxOf(2, h / factor), true)
        // Bilinear upscaling of the tiny bitmap is what produces the blur; no convolution is done.
        val up = Bitmap.createScaledBitmap(soft, w, h, true)
        return IntArray(w * h).also { up.getPixels(it, 0, w, 0, 0, w, h) }
    }

    private fun bgPixels(key: String, w: Int, h: Int): IntArray {
        val ck = "$key:$w:$h"
        // Only one entry is kept, so switching backdrop or frame size replaces it. A hit returns
        // the same array on every frame, and callers only read it.
        bgCache?.let { if (it.first == ck) return it.second }
        val b = background(key, w, h)
        return IntArray(w * h).also { b.getPixels(it, 0, w, 0, 0, w, h); bgCache = ck to it }
    }

    /**
     * All shapes are placed at fractions of w and h, so each backdrop scales to any frame size.
     * Unknown keys fall through to the last branch.
     */
    private fun background(key: String, w: Int, h: Int): Bitmap {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Fill the whole canvas with a diagonal linear gradient.
        fun grad(vararg colors: Int) {
            paint.shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), colors, null, Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
            paint.shader = null
        }
        when (key) {
            "sunset" -> grad(0xFFF97316.toInt(), 0xFFDB2777.toInt(), 0xFF7C3AED.toInt())
            "ocean" -> grad(0xFF0EA5E9.toInt(), 0xFF0369A1.toInt(), 0xFF1E3A8A.toInt())
            "forest" -> grad(0xFF14532D.toInt(), 0xFF15803D.toInt(), 0xFF84CC16.toInt())
            "office" -> {
                grad(0xFFE7E5E4.toInt(), 0xFFD6D3D1.toInt())
                paint.color = 0xFFA8A29E.toInt(); c.drawRect(0f, h * .78f, w.toFloat(), h.toFloat(), paint)
                paint.color = 0xFF57534E.toInt(); c.drawRect(w * .08f, h * .18f, w * .38f, h * .24f, paint)
                paint.color = 0xFF16A34A.toInt(); c.drawCircle(w * .84f, h * .62f, w * .07f, paint)
                paint.color = 0xFF78716C.toInt(); c.drawRect(w * .81f, h * .66f, w * .87f, h * .78f, paint)
            }
            "bokeh" -> {
                grad(0xFF0F172A.toInt(), 0xFF1E1B4B.toInt())
                // The fixed seed draws the same 26 circles on every render, so the backdrop does
                // not flicker between frames or cache refills.
                val rnd = Random(7)
                val colors = longArrayOf(0xFFFBBF24, 0xFFF472B6, 0xFF60A5FA, 0xFFA78BFA)
                repeat(26) {
                    val x = rnd.nextFloat() * w; val y = rnd.nextFloat() * h
                    // The radius is 4 to 14 percent of the long side; e.g. on 640x360 that is
                    // about 26 to 90 px.
                    val r = (.04f + rnd.nextFloat() * .10f) * maxOf(w, h)
                    val col = colors[rnd.nextInt(colors.size)].toInt()
                    // The center keeps the color's RGB with partial alpha, and the edge keeps the
                    // same RGB with zero alpha, so each circle fades out toward its rim.
                    paint.shader = RadialGradient(x, y, r, intArrayOf(col and 0x00FFFFFF or 0x88000000.toInt(),
                        col and 0x00FFFFFF), null, Shader.TileMode.CLAMP)
                    c.drawCircle(x, y, r, paint)
                }
                paint.shader = null
            }
            "custom" -> File(app.filesDir, "effects-bg.jpg").takeIf { it.exists() }
                ?.let { BitmapFactory.decodeFile(it.path) }?.let { img ->
                    // Center-crop to cover.
                    val s = maxOf(w.toFloat() / img.width, h.toFloat() / img.height)
                    // Example: a 1280x960 photo on a 640x360 frame gives s = max(0.5, 0.375) =
                    // 0.5, so cw = 1280 and ch = 720. The source rect is then (0, 120, 1280, 840),
                    // which trims top and bottom evenly. A missing or undecodable file falls back
                    // to a plain gradient.
                    val cw = w / s; val ch = h / s
                    c.drawBitmap(img, Rect(((img.width - cw) / 2).toInt(), ((img.height - ch) / 2).toInt(),
                        ((img.width + cw) / 2).toInt(), ((img.height + ch) / 2).toInt()),
                        Rect(0, 0, w, h), Paint(Paint.FILTER_BITMAP_FLAG))
                }
                ?: grad(0xFF312E81.toInt(), 0xFF4F46E5.toInt())
            else -> grad(0xFF1E1B4B.toInt(), 0xFF4F46E5.toInt(), 0xFF818CF8.toInt()) // indigo
        }
        return b
    }

    // ───────────────────────────────────────────────────────────────────────── AI framing

    private var crop: RectF? = null

    /** Person bounding box from the mask, eased, upscaled back to frame size — a digital pan that
     *  keeps the person in shot as they move. */
    private fun frameOn(src: Bitmap, mask: FloatArray, w: Int, h: Int): Bitmap {
        var minX = w; var minY = h; var maxX = 0; var maxY = 0; var n = 0
        // Only every 4th pixel in each direction is sampled, and only values above 0.6 count
        // toward the person's bounding box.
        for (y in 0 until h step 4) for (x in 0 until w step 4) if (mask[y * w + x] > 0.6f) {
            n++; if (x < minX) minX = x; if (x > maxX) maxX = x; if (y < minY) minY = y; if (y > maxY) maxY = y
        }
        // Fewer than 40 hits means no reliable person, so the target becomes the whole frame and
        // the view eases back out.
        var box = if (n < 40) RectF(0f, 0f, w.toFloat(), h.toFloat()) else {
            // The person height sets a floor on the crop height, and the width follows the aspect.
            val ph = (maxY - minY).toFloat()
            // Example on 640x360: a person spanning y 60 to 300 has ph = 240, so cropH = max(320,
            // 180) = 320 and cropW ≈ 569. Because cropH never drops below h / 2, the zoom never
            // exceeds 2x.
            val cropH = minOf(h.toFloat(), maxOf(ph / .75f, h / 2f))
            val cropW = cropH * w / h
            val spread = (maxX - minX) * 1.30f                     // also keep arms / extremes
            val wBox = if (cropW < spread) minOf(w.toFloat(), spread) else cropW
            val hBox = if (cropW < spread) wBox * h / w else cropH
            val cx = (minX + maxX) / 2f; val cy = minY + ph * .45f
            // Clamping keeps the box inside the frame. With cx = 320 and cy = 60 + 108 = 168, the
            // example gives left ≈ 35.6 (range 0 to 71) and top = 8 (range 0 to 40).
            val left = (cx - wBox / 2).coerceIn(0f, w - wBox)
            val top = (cy - hBox / 2).coerceIn(0f, h - hBox)
            RectF(left, top, left + wBox, top + hBox)
        }
        // Each frame moves every edge 12 percent of the way toward the target, which damps jitter
        // in the mask. The first frame with no previous crop jumps straight to the target.
        crop = crop?.let { RectF(it.left + (box.left - it.left) * .12f, it.top + (box.top - it.top) * .12f,
            it.right + (box.right - it.right) * .12f, it.bottom + (box.bottom - it.bottom) * .12f) } ?: box
        box = crop!!
        // Scale the crop window back out to a full frame.
        val dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Truncating to Int can shrink the window by up to a pixel; it is then scaled with
        // filtering to fill w x h.
        Canvas(dst).drawBitmap(src, Rect(box.left.toInt(), box.top.toInt(), box.right.toInt(), box.bottom.toInt()),
            Rect(0, 0, w, h), Paint(Paint.FILTER_BITMAP_FLAG))
        return dst
    }

    // ─────────────────────────────────────────────────────────────────── low-light enhance

    /** Lift exposure when the frame is dark — a gamma curve with a dynamic exponent: the darker
     *  the scene, the harder the lift. Skipped when the view is already bright. */
    private fun brighten(b: JavaI420Buffer) {
        // Only the luma plane is read and rewritten; the chroma planes stay as they are.
        val y = b.dataY; val ys = b.strideY; val w = b.width; val h = b.height
        var sum = 0L; var cnt = 0
        // Mean luma is estimated from every 8th pixel in every 8th row; maxOf(1, cnt) below guards
        // against a zero-size buffer.
        var i = 0; while (i < h) { var j = 0; while (j < w) { sum += y[i * ys + j].toInt() and 0xFF; cnt++; j += 8 }; i += 8 }
        val lum = sum.toDouble() / maxOf(1, cnt)
        if (lum >= 115) return
        // The exponent maps the measured mean to about 0.47 of full scale. For example, lum = 60
        // gives ln(0.47) / ln(0.235) ≈ 0.52. Very dark scenes are floored at lum = 8, which would
        // give about 0.22, so the clamp at 0.45 limits the lift.
        val gamma = (ln(.47) / ln(maxOf(lum, 8.0) / 255.0)).coerceIn(.45, 1.0)
        val lut = ByteArray(256) { v -> ((v / 255.0).pow(gamma) * 255.0).roundToInt().coerceIn(0, 255).toByte() }
        // A 256-entry lookup table replaces a pow call per pixel; rows are walked by stride so
        // that padding bytes are skipped.
        for (r in 0 until h) { val at = r * ys; for (j in 0 until w) y.put(at + j, lut[y[at + j].toInt() and 0xFF]) }
    }

    // ───────────────────────────────────────────────────────────────── pixel plumbing

    private fun rotate(src: VideoFrame.I420Buffer, rot: Int): JavaI420Buffer {
        // The output dimensions swap for 90 and 270 degrees, e.g. 640x360 rotated by 90 becomes
        // 360x640.
        val w = if (rot % 180 == 0) src.width else src.height
        val h = if (rot % 180 == 0) src.height else src.width
        val out = JavaI420Buffer.allocate(w, h)
        YuvHelper.I420Rotate(src.dataY, src.strideY, src.dataU, src.strideU, src.dataV, src.strideV,
            out.dataY, out.strideY, out.dataU, out.strideU, out.dataV, out.strideV, src.width, src.height, rot)
        return out
    }

    private fun toArgb(b: JavaI420Buffer): IntArray {
        val w = b.width; val h = b.height; val out = IntArray(w * h)
        val y = b.dataY; val u = b.dataU; val v = b.dataV
        val ys = b.strideY; val us = b.strideU; val vs = b.strideV
        for (j in 0 until h) for (i in 0 until w) {
            // The conversion uses integer fixed point with coefficients scaled by 1024 (undone by
            // shr 10). Each 2x2 block of pixels shares one U and one V sample, and every channel
            // is clamped to 0..255.
            val yy = ((y[j * ys + i].toInt() and 0xFF) - 16).coerceAtLeast(0) * 1192
            val uu = (u[(j shr 1) * us + (i shr 1)].toInt() and 0xFF) - 128
            val vv = (v[(j shr 1) * vs + (i shr 1)].toInt() and 0xFF) - 128
            out[j * w + i] = (255 shl 24) or (((yy + 1634 * vv) shr 10).coerceIn(0, 255) shl 16) or
                (((yy - 833 * vv - 400 * uu) shr 10).coerceIn(0, 255) shl 8) or ((yy + 2066 * uu) shr 10).coerceIn(0, 255)
        }
        return out
    }

    private fun toI420(bmp: Bitmap): JavaI420Buffer {
        val w = bmp.width; val h = bmp.height
        val direct = ByteBuffer.allocateDirect(w * h * 4)
        // The direct buffer holds the bitmap's 4 bytes per pixel; rewind resets the position so
        // the conversion reads from the first byte.
        bmp.copyPixelsToBuffer(direct); direct.rewind()
        val out = JavaI420Buffer.allocate(w, h)
        YuvHelper.ABGRToI420(direct, w * 4, out.dataY, out.strideY, out.dataU, out.strideU, out.dataV, out.strideV, w, h)
        return out
    }

    /**
     * t = 0 returns a's color and t = 1 returns b's; alpha is always forced opaque.
     */
    private fun mix(a: Int, b: Int, t: Float): Int {
        val inv = 1f - t
        val r = ((a shr 16 and 0xFF) * inv + (b shr 16 and 0xFF) * t).toInt()
        val g = ((a shr 8 and 0xFF) * inv + (b shr 8 and 0xFF) * t).toInt()
        val c = ((a and 0xFF) * inv + (b and 0xFF) * t).toInt()
        return (255 shl 24) or (r shl 16) or (g shl 8) or c
    }

    /** The capturer-facing processor: a passthrough while no effect is active, then a
     *  single-threaded worker that downscales, processes and re-delivers each frame. Single-in /
     *  single-out — the busy flag drops frames rather than queue them. */
    class Processor : VideoProcessor {
        /**
         * Volatile because setSink and onFrameCaptured may run on different threads.
         */
        @Volatile private var sink: VideoSink? = null
        /**
         * This flag is true from the moment a frame is taken until the worker's finally block, so
         * at most one frame is in flight.
         */
        private val busy = AtomicBoolean(false)

        override fun setSink(sink: VideoSink?) {
            this.sink = sink
        }

        override fun onCapturerStarted(ok: Boolean) {}
        override fun onCapturerStopped() {}

        override fun onFrameCaptured(f: VideoFrame) {
            val s = sink ?: return
            // Frames are forwarded untouched while no effect is active, at no cost.
            if (!state.value.active) { s.onFrame(f); return }
            // Any frame that arrives while the worker is busy is dropped, not queued, so latency
            // does not build up.
            if (!busy.compareAndSet(false, true)) return
            // Downscale to at most 640 px on the long side, with even dimensions.
            val src = f.buffer
            val cap = 640f
            val s2 = minOf(1f, cap / maxOf(src.width, src.height))
            // Example: 1280x720 gives s2 = 0.5 and 640x360; the / 2 * 2 rounds each side down to
            // an even size, as the half-size chroma planes need. Frames already within 640 keep
            // their size, trimmed to even.
            val tw = (src.width * s2).toInt() / 2 * 2
            val th = (src.height * s2).toInt() / 2 * 2
            val i420 = try {
                // If scaling throws, busy is cleared and the original frame is sent unprocessed,
                // so the call does not stall.
                val scaled = src.cropAndScale(0, 0, src.width, src.height, tw, th)
                scaled.toI420().also { scaled.release() }
            } catch (_: Throwable) { busy.set(false); s.onFrame(f); return }
            // Rotation and timestamp are copied before the lambda runs, so the worker does not
            // need f after this call returns.
            val rot = f.rotation; val ts = f.timestampNs
            // A null conversion drops this frame but frees the slot for the next one.
            if (i420 == null) { busy.set(false); return }
            exec.execute {
                try {
                    val t0 = System.nanoTime()
                    val out = process(i420, rot)
                    // These counters are touched only on exec's single thread, so they need no
                    // locking.
                    spent += System.nanoTime() - t0; frames++
                    if (frames % 150 == 0L) {
                        Log.i("AlphaCall", "effects ${state.value} ${out.width}x${out.height}: ${spent / frames / 1_000_000} ms/frame")
                        spent = 0L; frames = 0L
                    }
                    // Rotation is 0 because process already turned the pixels upright. The
                    // processor's own reference to out is released right after delivery.
                    s.onFrame(VideoFrame(out, 0, ts)); out.release()
                } catch (t: Throwable) {
                    Log.w("AlphaCall", "effects", t)
                } finally {
                    // This runs on success and on failure, so the scaled input is always freed and
                    // the next frame can be accepted.
                    i420.release(); busy.set(false)
                }
            }
        }
    }
}
