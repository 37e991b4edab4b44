package net.evtenia.call.ui

import androidx.compose.material.icons.Icons as MaterialIcons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Dialpad
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.ScreenShare
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.Voicemail
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The app's icon set — the Material icons are collected here so every call site
 * reads `Icons.Video`, and swapping the art is a one-file change.
 */
object Icons {
  /**
   * Every entry uses the Rounded style. The Material object is imported as MaterialIcons because
   * this object is itself named Icons.
   */
  val Video: ImageVector = MaterialIcons.Rounded.Videocam
  /**
   * Phone maps to the Material Call art.
   */
  val Phone: ImageVector = MaterialIcons.Rounded.Call
  val Groups: ImageVector = MaterialIcons.Rounded.Groups
  val Lock: ImageVector = MaterialIcons.Rounded.Lock
  /**
   * Shield maps to VerifiedUser, not a plain shield glyph.
   */
  val Shield: ImageVector = MaterialIcons.Rounded.VerifiedUser
  /**
   * Bell maps to NotificationsActive, the ringing variant.
   */
  val Bell: ImageVector = MaterialIcons.Rounded.NotificationsActive
  val Mic: ImageVector = MaterialIcons.Rounded.Mic
  val Dialpad: ImageVector = MaterialIcons.Rounded.Dialpad
  val Check: ImageVector = MaterialIcons.Rounded.Check
  /**
   * Globe maps to Material Public.
   */
  val Globe: ImageVector = MaterialIcons.Rounded.Public
  /**
   * Arrow points forward; Back below is the reverse direction.
   */
  val Arrow: ImageVector = MaterialIcons.Rounded.ArrowForward
  val Link: ImageVector = MaterialIcons.Rounded.Link
  val History: ImageVector = MaterialIcons.Rounded.History
  val Settings: ImageVector = MaterialIcons.Rounded.Settings
  val Info: ImageVector = MaterialIcons.Rounded.Info
  val Close: ImageVector = MaterialIcons.Rounded.Close
  /**
   * Chat maps to ChatBubble.
   */
  val Chat: ImageVector = MaterialIcons.Rounded.ChatBubble
  /**
   * Screen maps to ScreenShare.
   */
  val Screen: ImageVector = MaterialIcons.Rounded.ScreenShare
  val Voicemail: ImageVector = MaterialIcons.Rounded.Voicemail
  val Wifi: ImageVector = MaterialIcons.Rounded.Wifi
  /**
   * Error uses the outlined variant, not the filled one.
   */
  val Error: ImageVector = MaterialIcons.Rounded.ErrorOutline
  val Add: ImageVector = MaterialIcons.Rounded.Add
  /**
   * Open maps to OpenInNew.
   */
  val Open: ImageVector = MaterialIcons.Rounded.OpenInNew
  val Back: ImageVector = MaterialIcons.Rounded.ArrowBack
}
