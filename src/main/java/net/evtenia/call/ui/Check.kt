package net.evtenia.call.ui

import net.evtenia.call.ServerInfo

/**
 * State of a server check: idle, in progress, passed with the server's info,
 * or failed with a message.
 */
sealed interface Check {
  /**
   * Data objects give Idle and Busy equality and a readable toString.
   */
  data object Idle : Check

  data object Busy : Check

  data class Ok(val info: ServerInfo) : Check

  data class Bad(val msg: String) : Check
}
