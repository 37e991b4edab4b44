/*
 * Lists the five top-level tabs in their declared order.
 */
package net.evtenia.call.ui

enum class Tab { Recents, Chats, Meetings, Contacts, Profile }
