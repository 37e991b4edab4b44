package net.evtenia.call

import android.Manifest
import android.app.Application
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog

/** Inside a meeting (issue 12): the meeting window as the meetings tab opens it, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class MeetingRoomTest {
    @get:Rule val phone = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    companion object {
        @JvmStatic @BeforeClass fun servers() { Stub.host }
    }

    /** The phone's front and back cameras, and the mic and camera allowed. */
    @Before fun phone() {
        val cams = shadowOf(app.getSystemService(CameraManager::class.java))
        listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK).forEach { (id, facing) ->
            cams.addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing) })
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    @After fun leave() { Meetings.dismiss(); Stub.finish() }

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!ok()) { check(System.currentTimeMillis() < end) { "not seen: $what" }; phone.waitForIdle(); Thread.sleep(20) }
    }

    /** Alice's room, joined from the meetings tab: the window MainActivity.joinRoom starts. */
    private fun meeting(name: String, e2ee: Boolean = false): Intent {
        Stub.signIn("alice")
        runBlocking { Api.createRoom(name, "", false, true, e2ee) }
        Stub.launch()
        phone.tap("Meetings")
        phone.tap("Join")
        var i: Intent? = null
        until("the meeting window") { i = shadowOf(app).nextStartedActivity; i != null }
        assertEquals(MeetingActivity::class.java.name, i!!.component?.className)
        Robolectric.buildActivity(MeetingActivity::class.java, i).setup()
        return i!!
    }

    @Test fun g1_preJoinPreviewsTheCameraAndTakesMicCameraAndName() {
        meeting("Standup G1")
        phone.waitFor("Camera preview")
        val front = Meetings.preview.value
        assertNotNull(front)
        phone.tap("Use back camera")
        until("the back camera's preview") { Meetings.preview.value.let { it != null && it !== front } }
        phone.tap("Camera")
        phone.waitFor("Camera off")
        until("the preview stopped") { Meetings.preview.value == null }
        phone.onNode(hasSetTextAction() and hasText("Meeting name")).performTextReplacement("Standup G1 (renamed)")
        phone.tap("Join now")
        // The join takes the name and the camera choice, then stops where joinMeeting reads the blank mPtt key.
        until("the join to end") { Meetings.ui.value.phase == Meetings.Phase.Ended }
        assertEquals("Standup G1 (renamed)", Meetings.ui.value.roomName)
        assertFalse(Meetings.ui.value.camOn)
        assertTrue(ShadowLog.getLogsForTag("AlphaMeet").any { it.throwable is ClassCastException })
    }
}
