package net.evtenia.call.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import net.evtenia.call.Person

/**
 * List content of the new-call sheet. Shows the hint for the query [t] when both [mine] and [more]
 * are empty, then one row per person of `mine + more`: avatar, name and
 * "@username · ext N", followed by a chat icon when [chat] is set, or by
 * audio and video call buttons otherwise.
 */
internal class CallSheetListContent(
  private val mine: List<Person>,
  private val more: List<Person>,
  private val t: String,
  private val onDismiss: () -> Unit,
  private val chat: Boolean,
  private val x: HomeExtras,
  private val onCall: (Person, String) -> Unit,
) : Function1<LazyListScope, Unit> {
  public override fun invoke(listScope: LazyListScope): Unit
  {
    if (mine.isEmpty() && more.isEmpty())
    {	listScope.item {
			NewCallSheetEmptyText(t)(this)
		}
      }
    // Usernames are the item keys, so they must be unique across mine and more. Index runs over
    // mine first, then more.
    listScope.items(
      count = (mine + more).size, 
      key = { it: Int -> (mine + more).get(it).username }, 
    ) { index: Int ->
	val it: Person = (mine + more).get(index)
	Row(modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(14.dp))
      .clickable {
        // In chat mode a row tap opens the chat; while x.busy it only closes the sheet and starts no call.
        if (chat || x.busy) {
          if (chat) NewCallSheetChatOrCall(onDismiss, chat, x, it, onCall)() else onDismiss()
          return@clickable
        }
        onDismiss()
        // While x.onCall is set, the row passes an empty mode instead of "audio".
        onCall(it, if (x.onCall) "" else "audio")
      }
      .padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
      Avatar(name = it.display, avatar = it.avatar, size = 42.dp, presence = it.presence, gender = it.gender)
      Spacer(modifier = Modifier.width(12.dp))
      Column(modifier = Modifier.weight(weight = 1f)) {
        Text(text = it.display, style = MaterialTheme.typography.titleSmall, overflow = TextOverflow.Ellipsis, maxLines = 1)
        // For username "ann" and ext 12 this gives "@ann · ext 12"; with a null ext, just "@ann".
        Text(text = String.format("@%s%s", it.username, if (it.ext != null)
	  String.format(" · ext %s", it.ext)
	else
	  ""), style = MaterialTheme.typography.bodySmall, color = Brand.muted)
      }
      // The chat icon has no click handler of its own; the row handles taps.
      if (chat) Icon(imageVector = Icons.Rounded.ChatBubbleOutline, contentDescription = null, tint = Brand.indigo)
      else {
        // These buttons always request "audio" or "video", whatever x.busy and x.onCall are.
        IconButton(onClick = NewCallSheetAudioCall(onDismiss, onCall, it)) {
          Icon(imageVector = Icons.Rounded.Call, contentDescription = null)
        }
        IconButton(onClick = {
          onDismiss()
          onCall(it, "video")
        }) {
          Icon(imageVector = Icons.Rounded.Videocam, contentDescription = null)
        }
      }
    }
    }
  }
}
