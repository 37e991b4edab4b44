package net.evtenia.call.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Brand palette and the logo gradient. One source the screens all pull from,
 * instead of ad-hoc hex scattered through every composable.
 */
object Brand {
  /**
   * Colors are ARGB values; the leading ff keeps each fully opaque.
   */
  val indigo = Color(0xff4f46e5)
  val indigoDark = Color(0xff3730a3)
  val indigoLight = Color(0xff818cf8)
  val soft = Color(0xffeef0ff)
  val ink = Color(0xff14161c)
  val muted = Color(0xff5d6474)
  val faint = Color(0xff9aa1b0)
  val line = Color(0xffe6e8ee)
  val bg = Color(0xfff6f7fa)

  /**
   * Same ARGB form; every entry here is fully opaque too, so none blends with what lies beneath.
   */
  val night = Color(0xff111827)
  val nightDeep = Color(0xff1e1b4b)
  val sky = Color(0xff0ea5e9)
  val ok = Color(0xff16a34a)
  val okSoft = Color(0xffe8f7ee)
  val warn = Color(0xffd97706)
  val err = Color(0xffdc2626)
  val errSoft = Color(0xfffdecec)
  val orange = Color(0xfff97316)
  val teal = Color(0xff10b981)

  /** Logo gradient: light indigo to indigo to dark indigo. */
  val logoBrush: Brush
    get() = Brush.linearGradient(listOf(indigoLight, indigo, indigoDark))
}
