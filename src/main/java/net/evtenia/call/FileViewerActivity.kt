package net.evtenia.call

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.evtenia.call.ui.AlphaCallTheme
import net.evtenia.call.ui.FileViewer
import net.evtenia.call.ui.ViewerError
import net.evtenia.call.ui.ViewerLoading

/**
 * Full-screen viewer for an attachment.
 * Images and PDFs are shown inside the app; the file can also be opened with another app,
 * shared, or saved to Downloads.
 *
 * The viewer downloads the file itself from the id it was started with.
 */
class FileViewerActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both bars are drawn transparent with the dark style, so the black viewer background
        // shows behind them with light system icons.
        enableEdgeToEdge(
            SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)

        // Without an id there is nothing to download, so the activity closes at once and sets no
        // content.
        val id = intent.getStringExtra("id").orEmpty()
        if (id.isBlank()) { finish(); return }
        // The name falls back to "file" so that the type lookup and the saved file name are never
        // blank.
        val name = intent.getStringExtra("name").orEmpty().ifBlank { "file" }
        val mime = intent.getStringExtra("mime").orEmpty()
        // A PDF is recognised by its MIME type or by its extension, but an image only by its MIME
        // type. For example, mime "" with name "Report.PDF" gives isPdf true and isImage false.
        val isPdf = mime == "application/pdf" || name.endsWith(".pdf", ignoreCase = true)
        val isImage = mime.startsWith("image/")

        setContent {
            AlphaCallTheme {
                var file by remember { mutableStateOf<File?>(null) }
                var err by remember { mutableStateOf<String?>(null) }

                // Keyed on id, so the download starts once when the content is first composed.
                // runCatching turns any thrown exception into the error branch instead of crashing
                // the activity.
                LaunchedEffect(id) {
                    val result = runCatching { Api.download(this@FileViewerActivity, id, name) }
                    result.onSuccess { file = it }
                    result.onFailure { err = it.message }
                }

                val f = file
                Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                    // The branches are checked in order, so a downloaded file is shown even if an
                    // error was also set. The loading view shows while neither state is set.
                    when {
                        f != null -> FileViewer(
                            file = f, name = name, isImage = isImage, isPdf = isPdf,
                            onOpenWith = { openWith(f, mime, name) },
                            onShare = { share(f, mime, name) },
                            onSave = { save(f, mime, name) },
                            onClose = { finish() },
                        )
                        err != null -> ViewerError(err!!, onClose = { finish() }, onOpenWith = { })
                        else -> ViewerLoading()
                    }
                }
            }
        }
    }

    /**
     * The authority is the package name plus ".files". FileProvider.getUriForFile throws
     * IllegalArgumentException when no provider with that authority covers the file's directory.
     */
    private fun uri(file: File): Uri =
        FileProvider.getUriForFile(this, "$packageName.files", file)

    /**
     * A non-blank MIME type is used as given. Otherwise the type is looked up from the lowercased
     * extension: "photo.JPG" becomes "jpg" and gives "image/jpeg". "README" has no dot, so the
     * extension is empty, the lookup returns null, and the result is "application/octet-stream".
     */
    fun typeOf(mime: String, name: String): String =
        if (mime.isNotBlank()) mime
        else MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase()) ?: "application/octet-stream"

    /**
     * Any exception from building or starting the chooser, such as a missing handler or a URI
     * failure, is caught and reported with the toast.
     */
    private fun openWith(file: File, mime: String, name: String): Result<Unit> =
        runCatching {
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri(file), typeOf(mime, name))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(intent, "Open with"))
        }.onFailure {
            Toast.makeText(this, "No app on this phone opens that kind of file.", Toast.LENGTH_LONG).show()
        }

    fun share(file: File, mime: String, name: String) {
        // The content URI goes in EXTRA_STREAM, and the read-grant flag lets the chosen app open
        // it.
        val intent = Intent(Intent.ACTION_SEND)
            .setType(typeOf(mime, name))
            .putExtra(Intent.EXTRA_STREAM, uri(file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, "Share"))
    }

    fun save(file: File, mime: String, name: String) {
        // The copy runs on the IO dispatcher. The toast is shown afterwards from lifecycleScope,
        // which runs on the main thread.
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    // Before Android 10 the file is copied into this app's own external Downloads
                    // directory through plain file APIs.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                            ?: error("no storage")
                        val dest = File(dir, name)
                        // A name such as "../../x" resolves outside dir, so require throws,
                        // runCatching catches it, and the save is reported as failed.
                        require(dest.canonicalPath.startsWith(dir.canonicalPath + File.separator)) { "bad name" }
                        file.copyTo(dest, overwrite = true)
                    } else {
                        // From Android 10 the file is added through MediaStore.Downloads.
                        // IS_PENDING 1 keeps the new entry hidden from other apps while its bytes
                        // are written.
                        val values = ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                            put(MediaStore.MediaColumns.MIME_TYPE, typeOf(mime, name))
                            put(MediaStore.MediaColumns.IS_PENDING, 1)
                        }
                        // insert returns null when no row could be created, and that is turned
                        // into a failure.
                        val target = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                            ?: error("no target")
                        contentResolver.openOutputStream(target)!!.use { out ->
                            file.inputStream().use { it.copyTo(out) }
                        }
                        // The values are cleared first, so the update only changes IS_PENDING to 0
                        // and publishes the finished entry.
                        values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                        contentResolver.update(target, values, null, null)
                    }
                }.isSuccess
            }
            Toast.makeText(
                this@FileViewerActivity,
                if (ok) "Saved to Downloads" else "Could not save it.",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    companion object {
        /** Open a message's attachment in the viewer. */
        fun open(ctx: android.content.Context, m: Msg) {
            // When the attachment's file name is blank, the message body is passed as the name
            // instead.
            ctx.startActivity(
                Intent(ctx, FileViewerActivity::class.java)
                    .putExtra("id", m.fileId)
                    .putExtra("name", m.fileName.ifBlank { m.body })
                    .putExtra("mime", m.fileMime)
                    .putExtra("size", m.fileSize)
            )
        }
    }
}
