package net.evtenia.call

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import net.evtenia.call.ui.CaptionSheet
import net.evtenia.call.ui.EffectsSheet
import net.evtenia.call.ui.WhiteboardMessageHandler
import net.evtenia.call.ui.Whiteboard
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

/** The meeting's extras (captions, background effects, whiteboard) through the app's classes and the stub server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeetingExtrasTest {
    @get:Rule val phone = createAndroidComposeRule<ComponentActivity>()

    companion object {
        @JvmStatic @BeforeClass fun servers() { Stub.host }
    }

    /** A 64x48 camera frame: a grey room with a person in white in its middle. */
    private fun frame(): VideoFrame {
        val b = JavaI420Buffer.allocate(64, 48)
        repeat(b.dataU.capacity()) { b.dataU.put(it, 128.toByte()); b.dataV.put(it, 128.toByte()) }
        for (y in 0 until 48) for (x in 0 until 64) {
            val person = x in 20 until 44 && y in 10 until 48
            b.dataY.put(y * b.strideY + x, (if (person) 235 else 128).toByte())
        }
        return VideoFrame(b, 0, 1L)
    }

    /** Taps a tile of the effects strip, scrolled into view. */
    private fun fx(name: String) { phone.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name)); phone.tap(name) }

    private fun luma(b: VideoFrame.I420Buffer, x: Int, y: Int) = b.dataY.get(y * b.strideY + x).toInt() and 0xFF

    /** A language picked while captions are off is only kept; turned on, its model is fetched from the model
     *  server, which can't be reached here: the sheet shows the failure. No language yet: turning on does nothing. */
    @Test fun captionsKeepTheLanguageAndShowTheModelDownloadFailing() {
        Stub.signIn("carol")
        phone.setContent { CaptionSheet(Meetings.ui.collectAsState().value) }
        phone.tap("Turn on")
        assertEquals(Captions.Phase.Off, Captions.phase.value)
        phone.tap("Language")
        phone.tap("Deutsch")
        assertEquals("de", Api.prefs.cLang)
        phone.waitFor("Captions are off")
        phone.tap("Turn on")
        phone.waitUntil(30_000) { Captions.phase.value is Captions.Phase.Failed }
        phone.waitFor((Captions.phase.value as Captions.Phase.Failed).msg)
        assertTrue(!Captions.downloaded("de"))
        Meetings.captionsOff()
    }

    /** The board page from the server with the app's bridge; the page's ready shows the board, a malformed post
     *  is dropped, and what the room's board events carry is handed to the page as a script. */
    @Test fun whiteboardLoadsTheBoardPageAndHandsItTheRoomsOps() {
        Stub.signIn("carol")
        phone.setContent { Whiteboard(Modifier.fillMaxSize()) }
        phone.waitFor("Opening the whiteboard…")
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val page = shadowOf(find(phone.activity.window.decorView)!!)
        assertEquals("https://${Stub.host}/board/", page.lastLoadedUrl)
        val bridge = page.getJavascriptInterface("AlphaBoardHost") as WhiteboardMessageHandler
        bridge.post("{not json")
        bridge.post(JSONObject().put("type", "ready").toString())
        phone.waitUntil { !phone.has("Opening the whiteboard…") }
        Meetings.board.tryEmit("""[{"id":"s1","text":"it's"}]""")
        phone.waitUntil { page.lastEvaluatedJavascript == """window.alphaBoard && alphaBoard.apply("[{\"id\":\"s1\",\"text\":\"it's\"}]")""" }
        Meetings.board.tryEmit(Meetings.SNAP)
        phone.waitUntil { page.lastEvaluatedJavascript == "window.alphaBoard && alphaBoard.snapshot()" }
    }

    /** A backdrop chosen in the effects strip replaces the room behind the person in the camera's frames;
     *  a file that is no photo is refused, a photo becomes the backdrop. */
    @Test fun effectsReplaceTheBackgroundAndTakeAPhoto() {
        Stub.signIn("carol")
        phone.setContent { EffectsSheet() }
        val src = Calls.factory().createVideoSource(false).apply { setVideoProcessor(Effects.Processor()) }
        val out = LinkedBlockingQueue<VideoFrame>()
        Calls.factory().createVideoTrack("fx", src).addSink { out.add(it) }
        fx("Forest")
        assertEquals(Effects.Bg.Image to "forest", Effects.state.value.let { it.bg to it.image })
        src.capturerObserver.onFrameCaptured(frame())
        val f = out.poll(10, TimeUnit.SECONDS)!!.buffer as VideoFrame.I420Buffer
        assertTrue("a dark green backdrop behind", luma(f, 2, 2) < 100)
        assertTrue("the person stays", luma(f, 32, 30) > 200)

        fun pick(file: File) {
            fx("Your photo")
            val asked = shadowOf(phone.activity).nextStartedActivityForResult
            shadowOf(phone.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            phone.waitForIdle()
        }
        pick(File.createTempFile("notes", ".txt").apply { writeText("not a photo") })
        phone.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "That photo can't be used." }
        pick(File.createTempFile("beach", ".png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFFCC00.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) } })
        assertEquals("custom", Effects.state.value.image)
        assertTrue(Effects.hasCustom())
    }
}
