/*
 * Identifies a saved chat by id, with its title and update time.
 */
package ai.renmelin.mobile

data class ChatSummary(val id: String, val title: String, val updatedAt: Long)
