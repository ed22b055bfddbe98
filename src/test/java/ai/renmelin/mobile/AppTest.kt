/*
 * Robolectric UI tests drive MainActivity through its Compose nodes, found by their visible text.
 * They run against an ApiStandIn server on the port of the api_base_url resource and against
 * in-memory Firebase classes. Each test starts signed out and stops the server when it ends.
 * Sign-ups use a fresh nanoTime-based email so accounts never clash in the shared auth instance.
 * recreate restarts the activity to check that the language, items and chats are reloaded from
 * storage.
 */
package ai.renmelin.mobile

import ai.renmelin.api.ApiStandIn
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.drawToBitmap
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.*
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h2000dp")
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The port comes from the same resource the app reads, so the app's requests reach this
     * server. JUnit makes a new instance for each test, so each test starts its own server.
     */
    private val port = URL(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).port
    private val server = ApiStandIn.start(port)

    /**
     * Auth is one shared instance, so this signs out whoever an earlier test left signed in.
     */
    @Before
    fun signOut() = rule.runOnUiThread { FirebaseAuth.getInstance(FirebaseApp.getInstance()).signOut() }

    @After
    fun stop() = server.stop(0)

    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performClick()
    private fun type(label: String, value: String) = rule.onNodeWithText(label).performTextReplacement(value)
    /**
     * Waits up to five seconds for exactly times nodes containing the text, and throws on timeout.
     * With times 0 it waits for the text to disappear.
     */
    private fun see(text: String, times: Int = 1) = rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size == times }
    private fun add(vararg items: String) = items.forEach { type("New item", it); click("Add") }
    private fun recreate() = rule.activityRule.scenario.recreate()

    /**
     * Returns the email so a test can sign in again as the same account.
     */
    private fun signIn(email: String = "u${System.nanoTime()}@home.th", password: String = "secret1", creating: Boolean = false) = email.also {
        signOut()
        if (creating) click("New account")
        type("Email", email)
        type("Password", password)
        click("Continue")
    }

    private fun signUp() = signIn(creating = true)

    // The README's start.
    @Test
    fun start() {
        see("Continue")
        println(rule.onRoot().printToString())
        File("target/start.png").outputStream().use { rule.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun signInWrongPasswordAndLanguage() {
        val email = signUp()
        Page.entries.forEach { see(it.label) }
        signIn(email, "wrong-one")
        see("The email or password is wrong.")
        // No busy indicator is left after the failed sign-in.
        see("Working", 0)
        signIn(email)
        click("ภาษาไทย")
        recreate()
        see("สวัสดี $email")
    }

    @Test
    fun chatSendReopenRenameDelete() {
        signUp()
        click("Chat")
        type("Message", "Please add milk to the shopping list")
        click("Send")
        // The server turns "add milk to the shopping list" into an add action.
        see("assistant: Added milk to your shopping list.")
        type("Message", "What is for dinner")
        click("Send")
        // The reply counts the words of the message: four here.
        see("assistant: You said \"What is for dinner\" (4 words).")
        recreate()
        click("Shop")
        see("milk")
        click("Chat")
        click("Please add milk to the shopping list")
        see("user: ", 2)
        rule.onAllNodesWithText("user: ", substring = true)[1].assertTextEquals("user: What is for dinner")
        type("New title", "Groceries")
        click("Rename")
        see("Groceries", 3) // the field, the open chat's title and the list
        click("Delete")
        see("Groceries", 1)
        see("user: ", 0)
        server.stop(0)
        type("Message", "Hello")
        click("Send")
        see("Failed: ")
    }

    @Test
    fun listsRecipesAndLinkImport() {
        signUp()
        click("Shop")
        add("bread", "jam", "tea")
        click("bread")
        // Index 2 is the third Remove button, the one for tea.
        click("Remove", 2)
        click("Pantry")
        add("eggs", "rice")
        recreate()
        click("Shop")
        rule.onNode(isToggleable() and hasText("bread")).assertIsOn()
        see("tea", 0)
        click("Recipes")
        click("Recipe ideas")
        see("eggs fried rice")
        see("Cooking with rice: http://localhost:$port/recipes/rice")
        click("Meal plan")
        see("Day 2: ")
        see("fried rice", 0)
        server.createContext("/pancakes") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("<li>eggs</li><li>flour</li><li>milk</li><li>sugar</li>".toByteArray()) } }
        type("Recipe link", "http://localhost:$port/pancakes")
        click("Import link")
        // Of eggs, flour, milk and sugar, eggs are in the pantry, so three are added.
        see("Added 3 items to the shopping list")
        type("Recipe link", "http://localhost:$port/nothing")
        click("Import link")
        see("Failed: No recipe could be read")
        click("Shop")
        see("sugar")
    }

    @Test
    fun householdCreateInviteJoinLeave() {
        val owner = signUp()
        click("Shop")
        add("milk")
        click("Household")
        type("Household name", "Home")
        click("Create household")
        click("Create invite")
        see("Code: ")
        // drop(6) strips the "Code: " prefix from the text.
        val code = rule.onNodeWithText("Code: ", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text][0].text.drop(6)
        val member = signUp()
        click("Household")
        type("Invite code", "NOCODE")
        click("Join")
        see("Failed: This invite code is unknown.")
        type("Invite code", code)
        click("Join")
        see("$owner (owner)")
        see("$member (member)")
        click("Shop")
        see("milk")
        click("Household")
        click("Leave household")
        click("Shop")
        // milk belongs to the household's items, so it is gone once the member's own items show
        // again.
        see("milk", 0)
    }

    @Test
    fun helpShowsHealthAndUpdate() {
        signUp()
        click("Help")
        see("AI: configured (stand-in)")
        see("up to date")
        // The server reads this property on each request, so the next Help visit sees a newer
        // release.
        System.setProperty("api.versionCode", "2")
        click("Home")
        click("Help")
        see("Update available: 1.0\nhttp://localhost:$port/app.apk")
        server.stop(0)
        click("Home")
        click("Help")
        see("The service can't be reached")
        see("up to date")
        System.clearProperty("api.versionCode")
    }
}
