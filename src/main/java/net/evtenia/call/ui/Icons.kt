/*
 * Gathers Material rounded icons under short app names as stored vals, all set when the object is
 * first used. The import alias MaterialIcons keeps the library's Icons apart from this object of
 * the same name, so MaterialIcons.Rounded in this file always means the library. Several names
 * differ from the glyph they hold, as noted below.
 */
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
 * reads `Icons.video`, and swapping the art is a one-file change.
 */
object Icons {
  /**
   * Every entry takes the Rounded variant, keeping one shape style across the set.
   */
  val video: ImageVector = MaterialIcons.Rounded.Videocam
  val phone: ImageVector = MaterialIcons.Rounded.Call
  val groups: ImageVector = MaterialIcons.Rounded.Groups
  val lock: ImageVector = MaterialIcons.Rounded.Lock
  /**
   * shield holds the VerifiedUser glyph.
   */
  val shield: ImageVector = MaterialIcons.Rounded.VerifiedUser
  /**
   * bell holds NotificationsActive, not the plain notifications icon.
   */
  val bell: ImageVector = MaterialIcons.Rounded.NotificationsActive
  val mic: ImageVector = MaterialIcons.Rounded.Mic
  val dialpad: ImageVector = MaterialIcons.Rounded.Dialpad
  val check: ImageVector = MaterialIcons.Rounded.Check
  /**
   * globe holds the Public glyph.
   */
  val globe: ImageVector = MaterialIcons.Rounded.Public
  /**
   * arrow is the forward-pointing arrow; back, at the end, is the backward one.
   */
  val arrow: ImageVector = MaterialIcons.Rounded.ArrowForward
  val link: ImageVector = MaterialIcons.Rounded.Link
  val history: ImageVector = MaterialIcons.Rounded.History
  val settings: ImageVector = MaterialIcons.Rounded.Settings
  val info: ImageVector = MaterialIcons.Rounded.Info
  val close: ImageVector = MaterialIcons.Rounded.Close
  val chat: ImageVector = MaterialIcons.Rounded.ChatBubble
  /**
   * screen holds ScreenShare.
   */
  val screen: ImageVector = MaterialIcons.Rounded.ScreenShare
  val voicemail: ImageVector = MaterialIcons.Rounded.Voicemail
  val wifi: ImageVector = MaterialIcons.Rounded.Wifi
  /**
   * error uses the ErrorOutline variant of the error glyph.
   */
  val error: ImageVector = MaterialIcons.Rounded.ErrorOutline
  val add: ImageVector = MaterialIcons.Rounded.Add
  /**
   * open holds OpenInNew.
   */
  val open: ImageVector = MaterialIcons.Rounded.OpenInNew
  val back: ImageVector = MaterialIcons.Rounded.ArrowBack
}
