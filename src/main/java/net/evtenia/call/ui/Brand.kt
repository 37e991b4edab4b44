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
  val Indigo = Color(0xff4f46e5)
  val IndigoDark = Color(0xff3730a3)
  val IndigoLight = Color(0xff818cf8)
  val Soft = Color(0xffeef0ff)
  val Ink = Color(0xff14161c)
  val Muted = Color(0xff5d6474)
  val Faint = Color(0xff9aa1b0)
  val Line = Color(0xffe6e8ee)
  val Bg = Color(0xfff6f7fa)

  /**
   * Same ARGB form; every entry here is fully opaque too, so none blends with what lies beneath.
   */
  val Night = Color(0xff111827)
  val NightDeep = Color(0xff1e1b4b)
  val Sky = Color(0xff0ea5e9)
  val Ok = Color(0xff16a34a)
  val OkSoft = Color(0xffe8f7ee)
  val Warn = Color(0xffd97706)
  val Err = Color(0xffdc2626)
  val ErrSoft = Color(0xfffdecec)
  val Orange = Color(0xfff97316)
  val Teal = Color(0xff10b981)

  /** Logo gradient: light indigo to indigo to dark indigo. */
  val logoBrush: Brush
    get() = Brush.linearGradient(listOf(IndigoLight, Indigo, IndigoDark))
}
