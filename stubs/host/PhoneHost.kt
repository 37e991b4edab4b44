/*
 * Stand-in for the phone: Robolectric starts the application and MainActivity as Android does, then
 * this host plays a steps file of a person's actions, one a line:
 *   tap <text>            click the element showing <text>
 *   type <label>=<text>   replace the text of the field labelled <label>
 *   wait <text>           wait up to 20 s until <text> shows
 *   texts                 print what the screen shows
 *   shot <name>           write the screen to target/shots/<name>.png
 *   back                  the system back button
 *   grant <permission>... / deny <permission>...   answer the system's permission dialog
 *   return <uri>          a browser sends the user back to the app with <uri>
 *   push <json>           a push message arrives as Firebase delivers it (data key "p")
 *   hold <text>           long-press the element showing <text>
 *   pick <file>           the system's photo or file picker hands back <file>
 *   notice <action>[=<text>]   act on the newest notification's action (Reply=<text>, Dismiss swipes it away)
 *   sleep <ms>
 * Run: mvn test -Dtest=PhoneHost -Dsteps=<file> (see README). Lines starting with # are skipped.
 */
package phonehost

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import net.evtenia.call.MainActivity
import net.evtenia.call.PushService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneHost {
    @get:Rule val phone = createEmptyComposeRule()
    private lateinit var activity: MainActivity

    @Test fun play() {
        // Android creates the manifest's providers before the first activity: androidx.startup
        // attaches the process lifecycle that starts and stops the app's signalling.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "net.evtenia.call.androidx-startup")
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }.also { screens += it to activity }
        val steps = File(System.getProperty("steps") ?: error("give -Dsteps=<file>")).readLines()
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val (verb, arg) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                // A text inside a button whose own node does not merge it (a FAB) is tapped where it shows.
                "tap" -> (hasText(arg) or hasContentDescription(arg)).let { seen -> phone.onAllNodes(seen and hasClickAction())
                    .let { if (it.fetchSemanticsNodes().isNotEmpty()) it else phone.onAllNodes(seen, true) }[0].performClick() }
                "type" -> arg.split('=', limit = 2).let { (label, text) ->
                    phone.onAllNodes(hasText(label) and hasSetTextAction())[0].performTextReplacement(text)
                }
                "wait" -> System.currentTimeMillis().let { start ->
                    // Toasts show only once the main looper runs, so wait by idling rather than by waitUntil.
                    while (texts().none { arg in it }) { check(System.currentTimeMillis() - start < 20_000) { "not seen: $arg" }; phone.waitForIdle(); Thread.sleep(100) }
                }
                "texts" -> texts().forEach { println("  | $it") }
                "shot" -> File("target/shots").apply { mkdirs() }.resolve("$arg.png").outputStream().use {
                    phone.onAllNodes(isRoot()).onFirst().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
                }
                "back" -> Espresso.pressBack()
                "grant", "deny" -> answerPermissions(verb == "grant", arg.split(' '))
                "return" -> InstrumentationRegistry.getInstrumentation().runOnMainSync {
                    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity,
                        Intent(Intent.ACTION_VIEW, Uri.parse(arg)))
                }
                "push" -> Robolectric.buildService(PushService::class.java).create().get()
                    .onMessageReceived(RemoteMessage(Bundle().apply { putString("p", arg) }))
                "sleep" -> Thread.sleep(arg.toLong())
                "hold" -> phone.onAllNodes(hasText(arg, substring = true), true)[0].performTouchInput { longClick() }
                "pick" -> pick(File(arg))
                "notice" -> notice(arg.substringBefore('='), arg.substringAfter('=', ""))
                else -> error("unknown step: $line")
            }
            phone.waitForIdle()
            follow()
        }
    }

    /** The screens the app opened, as Android stacks them: only the top one is resumed. */
    private val screens = ArrayList<Pair<ActivityScenario<*>, Activity>>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Opens the app's own screens that the app started; a finished top screen closes and the one below resumes. */
    private fun follow() {
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: break
            val target = app.packageManager.resolveActivity(i, 0)?.activityInfo
            if (target?.packageName != app.packageName) { println("  (system) ${i.action} ${i.dataString.orEmpty()}"); continue }
            screens.last().first.moveToState(Lifecycle.State.CREATED)
            var a: Activity? = null
            screens += ActivityScenario.launch<Activity>(Intent(i).setClassName(app, target.name)).onActivity { a = it } to a!!
        }
        while (screens.size > 1 && screens.last().second.isFinishing) {
            screens.removeAt(screens.lastIndex).first.close()
            screens.last().first.moveToState(Lifecycle.State.RESUMED)
        }
        phone.waitForIdle()
    }

    /** Answers the top screen's request for a file with [f], as the documents app hands back a file it holds. */
    private fun pick(f: File) {
        val top = shadowOf(screens.last().second)
        val asked = top.nextStartedActivityForResult ?: error("nothing asks for a file")
        top.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f.absoluteFile)))
    }

    /** Taps [title] on the newest notification that offers it, with [text] typed for a Reply. */
    private fun notice(title: String, text: String) {
        val all = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        if (title == "Dismiss") return all.last().deleteIntent.send()
        val a = all.flatMap { it.actions.orEmpty().toList() }.lastOrNull { it.title == title } ?: error("no notification offers $title")
        val typed = Intent()
        a.remoteInputs?.let { RemoteInput.addResultsToIntent(it, typed, Bundle().apply { putCharSequence(it[0].resultKey, text) }) }
        a.actionIntent.send(app, 0, typed)
    }

    /** What every window shows (a bottom sheet is a window of its own). */
    private fun texts(): List<String> = phone.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().let { roots ->
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            n.children.forEach(::walk)
        }
        roots.forEach(::walk)
        ShadowToast.getTextOfLatestToast()?.let { out += "toast: $it" }
        out
    }

    private fun answerPermissions(granted: Boolean, perms: List<String>) = InstrumentationRegistry.getInstrumentation().runOnMainSync {
        val asked = shadowOf(activity).lastRequestedPermission ?: return@runOnMainSync
        if (granted) shadowOf(activity.application).grantPermissions(*perms.toTypedArray())
        else shadowOf(activity.application).denyPermissions(*perms.toTypedArray())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { if (granted) 0 else -1 })
    }
}
