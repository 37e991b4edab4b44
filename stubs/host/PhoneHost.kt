/*
 * Stand-in for the phone: Robolectric starts the application and MainActivity as Android does, then
 * this host plays a steps file of a person's actions, one a line:
 *   tap <text>            click the element showing <text> (in the top window, where a dialog shows it too)
 *   hold <text>           long-press the element showing <text>
 *   type <label>=<text>   replace the text of the field labelled <label>
 *   wait <text>           wait up to 20 s until <text> shows
 *   texts                 print what the screen shows
 *   shot <name>           write the screen (its windows, bottom to top) to target/shots/<name>.png
 *   back                  the system back button
 *   grant <permission>... / deny <permission>...   answer the system's permission dialog
 *   return <uri>          a browser sends the user back to the app with <uri>
 *   browser <field>=<value> ...   the browser opens the address that the app started last and submits its page's
 *                         form with these fields; the page's answer is printed, an address back to the app is opened
 *   push <json>           a push message arrives as Firebase delivers it (data key "p")
 *   pick <file>           the system's photo or file picker hands back <file>
 *   sleep <ms>            the person waits; the app runs meanwhile
 *   scroll <text>         bring a row below the fold into view
 *   started               print the activity the app asked to start last, with its extras
 *   await <seconds> <text>   wait up to <seconds> s until <text> shows (another phone's person acts meanwhile)
 *   allow <permission>...    the person granted these permissions in Settings before
 *   deliver               the pushes the server keeps for this user arrive, as Firebase delivers them
 *   notifications         print the posted notifications and their actions
 *   notification <action> act on the newest notification offering <action> (Answer, Decline, Hang up,
 *                         Call back, Message…, Reply=<text>, Dismiss); "notification open <title>" taps it
 *   board <json>          the whiteboard page posts <json> to the app's bridge (there is no browser engine here)
 *   page                  print what the app handed the whiteboard page: its address and the last script
 * Activities and services that the app starts run as Android runs them; the newest activity is on top.
 * Run: mvn test -Dtest=PhoneHost -Dsteps=<file> (see README). Lines starting with # are skipped.
 */
package phonehost

import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.app.RemoteInput
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Looper
import java.time.Duration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import androidx.lifecycle.Lifecycle
import net.evtenia.call.Api
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import net.evtenia.call.MainActivity
import net.evtenia.call.PushService
import net.evtenia.call.ui.WhiteboardMessageHandler
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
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
        // The phone rests locked, as one that rings in a pocket does; answering a call asks to dismiss the lock
        // screen, which Robolectric's keyguard accepts without a callback only while locked.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // Its front and back cameras, which the meeting lobby previews.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).let { cams ->
            listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK).forEach { (id, facing) ->
                cams.addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing) })
            }
        }
        ActivityScenario.launch(MainActivity::class.java).also { opened += it }.onActivity { activity = it }
        val steps = File(System.getProperty("steps") ?: error("give -Dsteps=<file>")).readLines()
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val (verb, arg) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                // A text inside a button whose own node does not merge it (a FAB) is tapped where it shows.
                "tap" -> (hasText(arg) or hasContentDescription(arg)).let { seen -> phone.onAllNodes(seen and hasClickAction())
                    .let { if (it.fetchSemanticsNodes().isNotEmpty()) it else phone.onAllNodes(seen, true) }.let { top(it) }.performClick() }
                "hold" -> top(phone.onAllNodes(hasText(arg), true)).performTouchInput { longClick() }
                // The field's own text action, as the keyboard sets it (performTextReplacement first focuses the field,
                // and Robolectric never idles while a dialog's field takes the focus).
                "type" -> arg.split('=', limit = 2).let { (label, text) ->
                    val field = phone.onAllNodes(hasText(label) and hasSetTextAction())[0].fetchSemanticsNode()
                    InstrumentationRegistry.getInstrumentation().runOnMainSync { field.config[SemanticsActions.SetText].action!!(AnnotatedString(text)) }
                }
                "wait" -> see(arg, 20)
                "texts" -> texts().forEach { println("  | $it") }
                "shot" -> File("target/shots").apply { mkdirs() }.resolve("$arg.png").outputStream().use { shot().compress(Bitmap.CompressFormat.PNG, 100, it) }
                "back" -> Espresso.pressBack()
                "grant", "deny" -> answerPermissions(verb == "grant", arg.split(' '))
                "return" -> back(arg)
                "browser" -> browse(arg.split(' ').associate { it.substringBefore('=') to it.substringAfter('=', "") })
                "push" -> push(arg)
                "sleep" -> (System.currentTimeMillis() + arg.toLong()).let { until -> while (System.currentTimeMillis() < until) { idle(); follow(); Thread.sleep(100) } }
                // A form row below the fold (a long dialog) is scrolled into view before it is tapped.
                "scroll" -> if (phone.onAllNodes(hasText(arg), true).fetchSemanticsNodes().isNotEmpty()) phone.onAllNodes(hasText(arg), true)[0].performScrollTo()
                    // An item of a lazy list (a strip of tiles) that is not laid out yet: the list that holds it brings it in.
                    else phone.onAllNodes(hasScrollToNodeAction()).let { l -> (0 until l.fetchSemanticsNodes().size).first { runCatching { l[it].performScrollToNode(hasText(arg)) }.isSuccess } }
                // The activity the app asked Android to start last (a meeting, a share sheet), with its extras.
                "started" -> println("  started: " + started?.let { i ->
                    "${i.component?.shortClassName ?: i.action} ${i.data ?: ""} " + i.extras?.keySet()?.associateWith { i.extras?.get(it) } })
                "await" -> arg.split(' ', limit = 2).let { (seconds, text) -> see(text, seconds.toLong()) }
                "allow" -> shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*arg.split(' ').toTypedArray())
                "deliver" -> JSONObject(Api.http.newCall(Request.Builder().url("https://${Api.prefs.server}/stub/pushes")
                    .header("Authorization", "Bearer ${Api.prefs.token}").build()).execute().body.string())
                    .getJSONArray("pushes").let { a -> (0 until a.length()).forEach { push(a.getJSONObject(it).toString()) } }
                "notifications" -> notifications().forEach { n -> println("  | ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} · " +
                    "${n.extras.getCharSequence(Notification.EXTRA_TEXT)} · ${actions(n).keys}") }
                "notification" -> arg.split('=', limit = 2).let { notification(it[0], it.getOrNull(1)) }
                "pick" -> pick(File(arg))
                "board" -> (shadowOf(page()).getJavascriptInterface("AlphaBoardHost") as WhiteboardMessageHandler).post(arg)
                "page" -> shadowOf(page()).let { println("  page: ${it.lastLoadedUrl} · ${it.lastEvaluatedJavascript}") }
                else -> error("unknown step: $line")
            }
            idle()
            follow()
        }
    }

    /** Waits up to [seconds] until [text] shows. Toasts show only once the main looper runs, so it waits by idling
     *  rather than by waitUntil. */
    private fun see(text: String, seconds: Long) = System.currentTimeMillis().let { start ->
        while (texts().none { text in it }) { check(System.currentTimeMillis() - start < seconds * 1000) { "not seen: $text" }; idle(); Thread.sleep(100) }
    }

    /** Lets the app settle as the phone's main thread would. Robolectric's own wait never ends while a dialog holds a
     *  text field (Compose waits for a frame that only comes once the main looper runs), so frames and the looper
     *  take turns first. */
    private fun idle() {
        phone.mainClock.autoAdvance = false
        repeat(10) { phone.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }
        phone.mainClock.autoAdvance = true
        phone.waitForIdle()
    }

    /** Of the nodes [all] finds, the first in the top window: a person touches only what the top window shows. */
    private fun top(all: SemanticsNodeInteractionCollection): SemanticsNodeInteraction {
        fun root(n: SemanticsNode) = generateSequence(n.layoutInfo) { it.parentInfo }.last()
        val layers = windows().map { w -> views(w).filterIsInstance<ViewRootForTest>().map { it.semanticsOwner.rootSemanticsNode.layoutInfo }.toList() }
        val nodes = all.fetchSemanticsNodes()
        return all[nodes.indices.maxByOrNull { i -> layers.indexOfFirst { root(nodes[i]) in it } } ?: 0]
    }

    /** [v] and every view inside it, parents first. */
    private fun views(v: View): Sequence<View> =
        sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    /** The windows' root views, bottom to top. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null).let { g ->
        ArrayList(g.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(g) as List<View>) }

    /** The screen: each window drawn where it shows, bottom to top (Robolectric's own capture of several windows needs
     *  a newer Java than the machines have). */
    private fun shot(): Bitmap {
        val windows = windows()
        val out = Bitmap.createBitmap(windows.first().width, windows.first().height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        windows.filter { it.isShown && it.width > 0 }.forEach { w ->
            // Placed as the window manager places it (a dialog centred, a menu where it drops down), dimming what is behind.
            val lp = w.layoutParams as WindowManager.LayoutParams
            val at = Rect().also { Gravity.apply(lp.gravity, w.width, w.height, Rect(0, 0, out.width, out.height), lp.x, lp.y, it) }
            if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            canvas.save(); canvas.translate(at.left.toFloat(), at.top.toFloat()); w.draw(canvas); canvas.restore()
        }
        return out
    }

    /** The address [uri] opens the app, as a browser's link back to it does. */
    private fun back(uri: String) = InstrumentationRegistry.getInstrumentation().runOnMainSync {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    /** The phone's browser: opens the address that the app started, fills its page's form with [fields] and submits it.
     *  An answer that sends the browser to an address of the app opens the app with it; any other page is printed. */
    private fun browse(fields: Map<String, String>) {
        val page = started?.data?.toString()?.toHttpUrl() ?: error("the app opened no web page")
        val web = OkHttpClient.Builder().followRedirects(false).build()
        val html = web.newCall(Request.Builder().url(page).build()).execute().use { it.body.string() }
        val action = Regex("<form[^>]*action=\"([^\"]*)\"").find(html)?.groupValues?.get(1)?.replace("&amp;", "&") ?: error("the page has no form")
        val form = FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()
        web.newCall(Request.Builder().url(page.resolve(action)!!).post(form).build()).execute().use { r ->
            val to = r.header("Location")
            if (r.isRedirect && to != null && !to.startsWith("http")) back(to)
            else println("  browser: " + r.body.string().replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim())
        }
    }

    private fun push(p: String) = Robolectric.buildService(PushService::class.java).create().get()
        .onMessageReceived(RemoteMessage(Bundle().apply { putString("p", p) }))

    private fun notifications() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

    /** A notification's actions by title; a call's Answer, Decline and Hang up live in its CallStyle extras. */
    private fun actions(n: Notification): Map<String, PendingIntent> = n.actions.orEmpty().associate { it.title.toString() to it.actionIntent } +
        listOf("Answer" to Notification.EXTRA_ANSWER_INTENT, "Decline" to Notification.EXTRA_DECLINE_INTENT, "Hang up" to Notification.EXTRA_HANG_UP_INTENT)
            .mapNotNull { (name, key) -> n.extras.getParcelable(key, PendingIntent::class.java)?.let { name to it } }

    private var clock = System.currentTimeMillis()
    private var started: Intent? = null

    /** Activities the app opened, the newest on top, and the services it runs. */
    private val opened = ArrayList<ActivityScenario<out Activity>>()
    private val services = HashMap<String, ServiceController<out Service>>()

    /** Runs what the app started as Android does: a new activity goes on top (the one below stops), a
     *  single-top activity already open gets the intent; when the top one finishes the one below resumes. */
    @Suppress("UNCHECKED_CAST")
    private fun follow() {
        // The phone's clock runs: delayed work on the main thread and in the screens' effects (a call's timer, a
        // screen closing) comes due.
        System.currentTimeMillis().let { now -> phone.mainClock.advanceTimeBy(now - clock); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock)); clock = now }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val i = app.nextStartedActivity?.also { started = it } ?: break
            val cls = i.component?.takeIf { it.packageName == activity.packageName }?.className ?: continue
            val open = opened.lastOrNull { s -> s.state != Lifecycle.State.DESTROYED && name(s) == cls }
            if (open != null) open.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, i) }
            else { opened.lastOrNull { it.state == Lifecycle.State.RESUMED }?.moveToState(Lifecycle.State.CREATED); opened += ActivityScenario.launch<Activity>(i) }
        }
        while (opened.size > 1 && (opened.last().state == Lifecycle.State.DESTROYED || finishing(opened.last()))) {
            opened.removeAt(opened.size - 1).close(); opened.last().moveToState(Lifecycle.State.RESUMED)
        }
        while (true) {
            val i = app.nextStartedService ?: break
            val cls = i.component?.className ?: continue
            services.getOrPut(cls) { Robolectric.buildService(Class.forName(cls) as Class<Service>, i).create() }.withIntent(i).startCommand(0, 1)
        }
        while (true) { app.nextStoppedService?.component?.className?.let { services.remove(it)?.destroy() } ?: break }
    }

    private fun finishing(s: ActivityScenario<out Activity>): Boolean { var f = false; s.onActivity { f = it.isFinishing }; return f }
    private fun name(s: ActivityScenario<out Activity>): String { var n = ""; s.onActivity { n = it.javaClass.name }; return n }

    /** Acts on the newest notification offering [name] (with [reply] typed for a Reply; Dismiss swipes it away). */
    private fun notification(name: String, reply: String?) {
        val (n, pi) = notifications().reversed().firstNotNullOfOrNull { n -> ((if (name == "Dismiss") n.deleteIntent else actions(n)[name])
            ?: n.contentIntent.takeIf { name == "open ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}" })?.let { n to it } }
            ?: error("no notification offers: $name")
        val i = Intent(shadowOf(pi).savedIntent)
        if (reply != null) n.actions.orEmpty().first { it.title == name }.remoteInputs?.let {
            RemoteInput.addResultsToIntent(it, i, Bundle().apply { putCharSequence(it[0].resultKey, reply) }) }
        if (shadowOf(pi).isBroadcast) (Class.forName(i.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver)
            .onReceive(RuntimeEnvironment.getApplication(), i) else pi.send()
    }

    /** Answers the top screen's request for a file with [f], as the documents app hands back a file it holds. */
    private fun pick(f: File) = opened.last().onActivity { top ->
        val asked = shadowOf(top).nextStartedActivityForResult ?: error("nothing asks for a file")
        shadowOf(top).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f.absoluteFile)))
    }

    /** The whiteboard's WebView, in whichever window shows it. */
    private fun page(): WebView = windows().asSequence().flatMap(::views).filterIsInstance<WebView>().firstOrNull() ?: error("no whiteboard shows")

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
        follow()
        out
    }

    private fun answerPermissions(granted: Boolean, perms: List<String>) = opened.last().onActivity { activity ->
        val asked = shadowOf(activity).lastRequestedPermission ?: return@onActivity
        if (granted) shadowOf(activity.application).grantPermissions(*perms.toTypedArray())
        else shadowOf(activity.application).denyPermissions(*perms.toTypedArray())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { if (granted) 0 else -1 })
    }
}
