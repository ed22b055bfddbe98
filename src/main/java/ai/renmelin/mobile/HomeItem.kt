/*
 * A named list entry with an id and a checked flag, unchecked by default.
 */
package ai.renmelin.mobile

data class HomeItem(val id: String, val name: String, val checked: Boolean = false)
