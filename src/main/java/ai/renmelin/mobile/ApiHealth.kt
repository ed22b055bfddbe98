/*
 * Holds whether AI is configured and which provider names are reported.
 */
package ai.renmelin.mobile

data class ApiHealth(val aiConfigured: Boolean, val providers: List<String>)
