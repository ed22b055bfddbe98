// Stand-in for the app's own HTTP API, which can't be had here: a localhost server whose answers are
// computed from each request; health and release from the system properties api.*.
package ai.renmelin.api

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

object ApiStandIn {
    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        route("/health") {
            JSONObject().put("aiConfigured", setting("aiConfigured", "true").toBoolean()).put("providers", JSONArray(setting("providers", "stand-in").split(',')))
        }
        route("/app/latest") {
            val apk = "APK ${setting("versionName", "1.0")}".toByteArray()
            JSONObject().put("versionCode", setting("versionCode", "1").toInt()).put("versionName", setting("versionName", "1.0")).put("apkUrl", "http://localhost:$port/app.apk")
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        }
        route("/chat") { body ->
            val text = body.getJSONArray("messages").let { it.getJSONObject(it.length() - 1).getString("content") }
            val asked = Regex("(?i)add (.+?) to (?:the |my )?(shopping list|pantry)").find(text)?.groupValues.orEmpty()
            val items = asked.getOrNull(1)?.split(Regex(", | and ")).orEmpty()
            val list = if (asked.getOrNull(2)?.lowercase() == "pantry") "pantry" else "shopping"
            JSONObject().put("actions", JSONArray(items.map { JSONObject().put("list", list).put("name", it) })).put("reply", when {
                items.isNotEmpty() -> "Added ${items.joinToString()} to your ${asked[2]}."
                body.getString("language") == "th" -> "คุณพูดว่า \"$text\""
                else -> "You said \"$text\" (${text.split(' ').size} words)."
            })
        }
        route("/recipes") { body ->
            val pantry = body.getJSONArray("pantry").let { a -> List(a.length()) { a.getString(it) } }
            val plan = body.getBoolean("mealPlan")
            JSONObject().put("text", pantry.mapIndexed { i, item -> if (plan) "Day ${i + 1}: $item curry" else "$item fried rice" }.joinToString("\n"))
                .put("sources", JSONArray(pantry.map { JSONObject().put("title", "Cooking with $it").put("url", "http://localhost:$port/recipes/$it") }))
                .put("shoppingItems", JSONArray(listOf("garlic", if (plan) "curry paste" else "spring onion") - pantry.toSet()))
        }
        route("/recipe-link") { body ->
            val page = runCatching { URL(body.getString("url")).readText() }.getOrDefault("")
            val ingredients = Regex("<li>(.*?)</li>").findAll(page).map { it.groupValues[1] }.toList()
            require(ingredients.isNotEmpty()) { "No recipe could be read at ${body.getString("url")}." }
            JSONObject().put("ingredients", JSONArray(ingredients))
        }
        executor = Executors.newCachedThreadPool()
        start()
    }

    private fun setting(name: String, default: String) = System.getProperty("api.$name", default)

    private fun HttpServer.route(path: String, answer: (JSONObject) -> JSONObject) = createContext(path) { exchange ->
        val result = runCatching { answer(JSONObject(exchange.requestBody.readBytes().decodeToString().ifEmpty { "{}" })) }
        val bytes = result.fold({ it }, { JSONObject().put("error", it.message) }).toString().toByteArray()
        exchange.sendResponseHeaders(if (result.isSuccess) 200 else 400, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
