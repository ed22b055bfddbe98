/*
 * Pairs a reply string with a list of JSON action objects.
 */
package ai.renmelin.mobile

import org.json.JSONObject

data class AiReply(val reply: String, val actions: List<JSONObject>)
