/*
 * One chat message with its role and text, stamped with the current time unless given.
 */
package ai.renmelin.mobile

data class ChatLine(val role: String, val content: String, val createdAt: Long = System.currentTimeMillis())
