/*
 * Holds the data actions behind the app's screens: HTTP calls to the app's API through api,
 * Firestore reads and writes for shopping and pantry items, chats and households, and the Thai or
 * English language choice. Screen state comes in as Compose MutableState and SnapshotStateList
 * values, which these functions fill. Most actions run inside busyWork, which sets a busy flag,
 * clears the error, turns any Exception into an error message and resets the flag. Item calls take
 * a collection path: the user's own path from ownItems, or a household's items path set by
 * openHousehold and reset by leaveHousehold. A chat gets its id and title with its first sent
 * message.
 */
package ai.renmelin.mobile

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.*
import kotlinx.coroutines.tasks.await
import org.json.*
import java.io.IOException
import java.net.*

// Set from the api_base_url string resource when the app starts.
internal var apiBaseUrl = ""

/**
 * Only the exact code "th" picks the Thai text; any other language code gives the English one.
 */
internal fun tr(language: String, thai: String, english: String) = if (language == "th") thai else english

/**
 * Any value other than "th" becomes "th". The state changes first so the screen updates at once,
 * and apply then writes the preference in the background under "language".
 */
internal fun toggleLanguage(appSettings: SharedPreferences, language: MutableState<String>) {
    language.value = if (language.value == "th") "en" else "th"
    appSettings.edit().putString("language", language.value).apply()
}

/**
 * Copies the array into a list of strings by index, keeping its order.
 */
private fun JSONArray.strings() = List(length()) { getString(it) }

// GETs path from the app's API or POSTs body to it, and returns on the main thread for the screen's state.
private suspend fun api(path: String, body: Map<String, Any>? = null): JSONObject = withContext(Dispatchers.Main) { withContext(Dispatchers.IO) {
    // The URL is apiBaseUrl and path joined as they are, so every path passed here starts with a
    // slash. The work runs on IO, and the outer Main context only decides where the result is
    // delivered.
    val connection = URL(apiBaseUrl + path).openConnection() as HttpURLConnection
    // Setting doOutput before writing makes HttpURLConnection send a POST, while a null body
    // leaves a GET. JSONObject wraps nested lists and maps in the body, such as the pantry names
    // or the chat lines, as JSON arrays and objects.
    body?.let { connection.doOutput = true; connection.outputStream.use { it.write(JSONObject(body).toString().toByteArray()) } }
    // Reading responseCode sends the request. Any code from 300 up, such as a 400, counts as
    // failure, and its body must be read from errorStream because inputStream throws for it.
    val ok = connection.responseCode < 300
    // Both kinds of body must parse as a JSON object, or a JSONException goes to the caller.
    val answer = JSONObject((if (ok) connection.inputStream else connection.errorStream).reader().readText())
    // optString gives an empty message when the error body has no error field.
    if (!ok) throw IOException(answer.optString("error"))
    answer
} }

/**
 * getInt and getString throw if any of the four fields is missing, so a partial answer yields no
 * AppUpdate.
 */
internal suspend fun requestAppUpdate() = api("/app/latest").run {
    AppUpdate(getInt("versionCode"), getString("versionName"), getString("apkUrl"), getString("sha256"))
}

/**
 * A missing aiConfigured or providers field throws, as in requestAppUpdate.
 */
internal suspend fun requestApiHealth() = api("/health").run { ApiHealth(getBoolean("aiConfigured"), getJSONArray("providers").strings()) }

/**
 * The finally block resets busy even when work throws. A null busy lets renameChat and deleteChat
 * report errors without showing progress. Exceptions never leave this function; the caller only
 * sees the error text.
 */
private suspend fun busyWork(busy: MutableState<Boolean>?, error: MutableState<String>, language: MutableState<String>, work: suspend () -> Unit) {
    busy?.value = true
    error.value = ""
    try {
        work()
    } catch (exception: Exception) {
        error.value = tr(language.value, "ไม่สำเร็จ: ", "Failed: ") + exception.localizedMessage
    } finally {
        busy?.value = false
    }
}

/**
 * Sends only the pantry names, the language and the mealPlan flag. The answer's text, its sources
 * and its suggested shopping items replace the earlier recipe state instead of being added to it.
 */
internal suspend fun searchRecipes(
    pantry: SnapshotStateList<HomeItem>, signedIn: FirebaseUser, language: MutableState<String>, recipeText: MutableState<String>,
    busy: MutableState<Boolean>, error: MutableState<String>, recipeSources: MutableState<List<Pair<String, String>>>,
    recipeShoppingItems: MutableState<List<String>>, mealPlan: Boolean,
) = busyWork(busy, error, language) {
    val answer = api("/recipes", mapOf("language" to language.value, "mealPlan" to mealPlan, "pantry" to pantry.map { it.name }))
    val sources = answer.getJSONArray("sources")
    recipeText.value = answer.getString("text")
    // Each source object becomes a (title, url) pair, in the array's order.
    recipeSources.value = List(sources.length()) { sources.getJSONObject(it).run { getString("title") to getString("url") } }
    recipeShoppingItems.value = answer.getJSONArray("shoppingItems").strings()
}

/**
 * Gets the ingredients of a recipe page from /recipe-link and shows them as the recipe shopping
 * items. It then adds to the shopping list each ingredient found on neither list.
 */
internal suspend fun importRecipeLink(
    signedIn: FirebaseUser?, busy: MutableState<Boolean>, error: MutableState<String>, shoppingImportStatus: MutableState<String>,
    shopping: SnapshotStateList<HomeItem>, pantry: SnapshotStateList<HomeItem>, preferences: SharedPreferences, scope: CoroutineScope,
    itemsCollection: MutableState<String>, firestore: FirebaseFirestore, language: MutableState<String>,
    recipeShoppingItems: MutableState<List<String>>, url: String,
) = busyWork(busy, error, language) {
    // Cleared first so that a failure does not leave an older count on screen.
    shoppingImportStatus.value = ""
    recipeShoppingItems.value = api("/recipe-link", mapOf("url" to url.trim())).getJSONArray("ingredients").strings()
    // The match ignores case only: "Milk" matches "milk", but "eggs" does not match "egg".
    val atHand = (shopping + pantry).map { it.name.lowercase() }
    // Example: ingredients eggs, flour, milk and sugar, with eggs in the pantry and nothing on the
    // shopping list, leave flour, milk and sugar, so the status reads "Added 3 items".
    val missing = recipeShoppingItems.value.filter { it.lowercase() !in atHand }
    // Each item is written to Firestore before it joins the list. A failure partway keeps the
    // items already added and skips the status line.
    missing.forEach { addItem(firestore, itemsCollection.value, ListKind.SHOPPING, shopping, it) }
    shoppingImportStatus.value = "Added ${missing.size} items to the shopping list"
}

/**
 * Reads the whole collection once and sorts documents into the two lists by their kind field. Each
 * list is cleared and refilled, so earlier contents are replaced. A document whose kind matches no
 * ListKind name is left out, and one without a string name throws.
 */
internal suspend fun loadItems(firestore: FirebaseFirestore, itemsCollection: String, shopping: SnapshotStateList<HomeItem>, pantry: SnapshotStateList<HomeItem>) {
    val documents = firestore.collection(itemsCollection).get().await().documents
    for (kind in ListKind.entries) {
        // Any kind other than PANTRY fills the shopping list.
        val list = if (kind == ListKind.PANTRY) pantry else shopping
        list.clear()
        // checked is true only when the stored value is the Boolean true; a missing field gives
        // false.
        list.addAll(documents.filter { it.get("kind") == kind.name }.map { HomeItem(it.id, it.getString("name")!!, it.get("checked") == true) })
    }
}

/**
 * set replaces the whole document at the item's id, so the same call creates and updates an item.
 * kind is stored by its enum name, which loadItems compares against.
 */
internal suspend fun saveItem(firestore: FirebaseFirestore, itemsCollection: String, kind: ListKind, item: HomeItem) {
    firestore.collection(itemsCollection).document(item.id).set(mapOf("name" to item.name, "kind" to kind.name, "checked" to item.checked)).await()
}

internal suspend fun addItem(firestore: FirebaseFirestore, itemsCollection: String, kind: ListKind, list: SnapshotStateList<HomeItem>, name: String) {
    // document() with no argument only makes a new random id on the device; nothing is stored
    // until saveItem runs.
    val item = HomeItem(firestore.collection(itemsCollection).document().id, name.trim())
    saveItem(firestore, itemsCollection, kind, item)
    // The item joins the screen's list only after the write succeeds, so a failed write throws
    // before the list changes.
    list.add(item)
}

/**
 * The items path of a user who is in no household; leaveHousehold switches back to it.
 */
internal fun ownItems(user: FirebaseUser) = "users/${user.uid}/items"

/**
 * With no signed-in user, the !! throws a NullPointerException, which busyWork turns into an error
 * message.
 */
private fun chats(firestore: FirebaseFirestore, user: FirebaseUser?) = firestore.collection("users/${user!!.uid}/chats")

internal suspend fun loadRecentChats(firestore: FirebaseFirestore, user: FirebaseUser, recentChats: SnapshotStateList<ChatSummary>) {
    val documents = chats(firestore, user).get().await().documents
    // Appends to the list without clearing it, newest first by updatedAt. updatedAt must be stored
    // as a Long, as sendMessage writes it, and title as a string.
    recentChats.addAll(documents.map { ChatSummary(it.id, it.getString("title")!!, it.get("updatedAt") as Long) }.sortedByDescending { it.updatedAt })
}

/**
 * Adds the user's line and sends the conversation with both lists' names to /chat. It then shows
 * the reply, performs the reply's add-item actions, saves the chat and moves it to the top of
 * recentChats.
 */
internal suspend fun sendMessage(
    messages: SnapshotStateList<ChatLine>, signedIn: FirebaseUser?, busyState: MutableState<Boolean>, errorState: MutableState<String>,
    draftState: MutableState<String>, scope: CoroutineScope, activeChatTitleState: MutableState<String>, firestore: FirebaseFirestore,
    chatIdState: MutableState<String>, recentChats: SnapshotStateList<ChatSummary>, shopping: SnapshotStateList<HomeItem>,
    pantry: SnapshotStateList<HomeItem>, preferences: SharedPreferences, itemsCollectionState: MutableState<String>,
    languageState: MutableState<String>, text: String,
) = busyWork(busyState, errorState, languageState) {
    // A blank text returns before any request, though busyWork has already cleared the error.
    if (text.isBlank()) return@busyWork
    messages.add(ChatLine("user", text.trim()))
    draftState.value = ""
    // A lambda, not a value, so each call reads messages at that moment: the request below ends
    // with the user's line, while the stored chat also holds the assistant's reply.
    val lines = { messages.map { mapOf("role" to it.role, "content" to it.content, "createdAt" to it.createdAt) } }
    val answer = api("/chat", mapOf("language" to languageState.value, "shopping" to shopping.map { it.name }, "pantry" to pantry.map { it.name }, "messages" to lines()))
    val actions = answer.getJSONArray("actions")
    // Every action must have list and name strings. A missing one throws only when the loop
    // reaches it, after the reply is already on screen.
    val reply = AiReply(answer.getString("reply"), List(actions.length()) { actions.getJSONObject(it) })
    messages.add(ChatLine("assistant", reply.reply))
    for (action in reply.actions) {
        // Any list value other than "pantry" adds to the shopping list.
        val pantryAction = action.getString("list") == "pantry"
        // Items go to the current items collection, so inside a household the other members share
        // them.
        addItem(firestore, itemsCollectionState.value, if (pantryAction) ListKind.PANTRY else ListKind.SHOPPING, if (pantryAction) pantry else shopping, action.getString("name"))
    }
    // An empty id marks a new conversation. It gets a new id and a title made from the first 40
    // characters of this first message, so a 55-character message loses its last 15.
    if (chatIdState.value.isEmpty()) {
        chatIdState.value = chats(firestore, signedIn).document().id
        activeChatTitleState.value = text.trim().take(40)
    }
    val chat = ChatSummary(chatIdState.value, activeChatTitleState.value, System.currentTimeMillis())
    // The chat is stored only after a successful reply. set replaces the whole document with the
    // full message list held on this device.
    chats(firestore, signedIn).document(chat.id).set(mapOf("title" to chat.title, "updatedAt" to chat.updatedAt, "messages" to lines())).await()
    // Removing the entry with this id before inserting at index 0 keeps one entry per chat, at the
    // top.
    recentChats.removeAll { it.id == chat.id }
    recentChats.add(0, chat)
}

/**
 * update fails if the stored chat is not there, and the list entry and the open chat's title
 * change only after the write succeeds.
 */
internal fun renameChat(
    scope: CoroutineScope, firestore: FirebaseFirestore, signedIn: FirebaseUser?, recentChats: SnapshotStateList<ChatSummary>,
    chatIdState: MutableState<String>, activeChatTitleState: MutableState<String>, languageState: MutableState<String>,
    errorState: MutableState<String>, chatId: String, title: String,
) = scope.launch {
    busyWork(null, errorState, languageState) {
        chats(firestore, signedIn).document(chatId).update(mapOf("title" to title)).await()
        recentChats.replaceAll { if (it.id == chatId) it.copy(title = title) else it }
        if (chatIdState.value == chatId) activeChatTitleState.value = title
    }
}

/**
 * Deletes the stored chat, then its list entry. If that chat is open, clearing its messages, id
 * and title makes the next message start a new chat through sendMessage's empty-id branch.
 */
internal fun deleteChat(
    scope: CoroutineScope, firestore: FirebaseFirestore, signedIn: FirebaseUser?, recentChats: SnapshotStateList<ChatSummary>,
    preferences: SharedPreferences, messages: SnapshotStateList<ChatLine>, chatIdState: MutableState<String>,
    activeChatTitleState: MutableState<String>, errorState: MutableState<String>, languageState: MutableState<String>, chatId: String,
) = scope.launch {
    busyWork(null, errorState, languageState) {
        chats(firestore, signedIn).document(chatId).delete().await()
        recentChats.removeAll { it.id == chatId }
        if (chatIdState.value == chatId) {
            messages.clear()
            chatIdState.value = ""
            activeChatTitleState.value = ""
        }
    }
}

// Stores the user's household (none without a role) and makes the user its member with that role.
private suspend fun joinAs(firestore: FirebaseFirestore, householdId: String, user: FirebaseUser, role: String?) {
    // set replaces the whole user document. With a null role, householdId is stored as null rather
    // than removed, and any other field of that document is dropped.
    firestore.document("users/${user.uid}").set(mapOf("householdId" to householdId.takeIf { role != null })).await()
    // The user document is written first, so a failure on the member document leaves the user
    // document already changed.
    val member = firestore.document("households/$householdId/members/${user.uid}")
    (if (role == null) member.delete() else member.set(mapOf("email" to user.email, "role" to role))).await()
}

/**
 * Loads a household and its members and sets itemsCollection to the household's items path, which
 * callers then pass to the item functions. The name, ownerUid and each member's email and role
 * must be strings, or it throws. The members list is cleared before the members are read, so a
 * failed read leaves it empty.
 */
internal suspend fun openHousehold(
    firestore: FirebaseFirestore, id: String, householdId: MutableState<String>, householdName: MutableState<String>,
    householdOwnerUid: MutableState<String>, itemsCollection: MutableState<String>, householdMembers: SnapshotStateList<HouseholdMember>,
) {
    val household = firestore.document("households/$id").get().await()
    householdMembers.clear()
    householdMembers.addAll(firestore.collection("households/$id/members").get().await().documents.map { HouseholdMember(it.id, it.getString("email")!!, it.getString("role")!!) })
    householdId.value = id
    householdName.value = household.getString("name")!!
    householdOwnerUid.value = household.getString("ownerUid")!!
    itemsCollection.value = "households/$id/items"
}

/**
 * Creates the household with the user as owner and adds the owner's membership. It then copies the
 * current shopping and pantry items under the household, keeping their ids, and opens the
 * household. The user's own item documents stay where they were.
 */
internal fun createHousehold(
    scope: CoroutineScope, householdBusy: MutableState<Boolean>, householdId: MutableState<String>, householdError: MutableState<String>,
    signedIn: FirebaseUser, firestore: FirebaseFirestore, shopping: SnapshotStateList<HomeItem>, pantry: SnapshotStateList<HomeItem>,
    householdMembers: SnapshotStateList<HouseholdMember>, language: MutableState<String>, householdName: MutableState<String>,
    householdOwnerUid: MutableState<String>, itemsCollection: MutableState<String>,
) = scope.launch {
    busyWork(householdBusy, householdError, language) {
        val household = firestore.collection("households").document()
        household.set(mapOf("name" to householdName.value, "ownerUid" to signedIn.uid)).await()
        joinAs(firestore, household.id, signedIn, "owner")
        // The copies are written one by one, so a failure partway leaves a household with only
        // some of the items, not yet opened.
        shopping.forEach { saveItem(firestore, "households/${household.id}/items", ListKind.SHOPPING, it) }
        pantry.forEach { saveItem(firestore, "households/${household.id}/items", ListKind.PANTRY, it) }
        openHousehold(firestore, household.id, householdId, householdName, householdOwnerUid, itemsCollection, householdMembers)
    }
}

internal fun createHouseholdInvite(
    signedIn: FirebaseUser, scope: CoroutineScope, householdBusy: MutableState<Boolean>, householdId: MutableState<String>,
    householdOwnerUid: MutableState<String>, householdError: MutableState<String>, householdInviteCode: MutableState<String>,
    firestore: FirebaseFirestore, language: MutableState<String>, name: String,
) = scope.launch {
    busyWork(householdBusy, householdError, language) {
        // The alphabet leaves out I, O, 0 and 1. That gives 32 symbols and 32^6 = 1,073,741,824
        // possible codes.
        val code = List(6) { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        firestore.document("invites/$code").set(mapOf("householdId" to householdId.value, "name" to name)).await()
        householdInviteCode.value = code
    }
}

internal fun joinHousehold(
    scope: CoroutineScope, householdBusy: MutableState<Boolean>, householdError: MutableState<String>, firestore: FirebaseFirestore,
    signedIn: FirebaseUser, householdMembers: SnapshotStateList<HouseholdMember>, language: MutableState<String>,
    householdId: MutableState<String>, householdName: MutableState<String>, householdOwnerUid: MutableState<String>,
    itemsCollection: MutableState<String>, inviteCode: String,
) = scope.launch {
    busyWork(householdBusy, householdError, language) {
        // The code is trimmed and upper-cased, so " abc123 " looks up invites/ABC123.
        val invite = firestore.document("invites/${inviteCode.trim().uppercase()}").get().await()
        // A missing invite gives a snapshot with no householdId, which becomes the unknown-code
        // error in the current language.
        val id = invite.getString("householdId") ?: throw Exception(tr(language.value, "ไม่พบรหัสเชิญนี้", "This invite code is unknown."))
        // Joins as a member before opening the household, so the new membership is among the
        // members loaded.
        joinAs(firestore, id, signedIn, "member")
        openHousehold(firestore, id, householdId, householdName, householdOwnerUid, itemsCollection, householdMembers)
    }
}

internal fun leaveHousehold(
    signedIn: FirebaseUser?, scope: CoroutineScope, householdBusyState: MutableState<Boolean>, householdIdState: MutableState<String>,
    householdOwnerUidState: MutableState<String>, languageState: MutableState<String>, householdErrorState: MutableState<String>,
    firestore: FirebaseFirestore, householdMembers: SnapshotStateList<HouseholdMember>, householdNameState: MutableState<String>,
    itemsCollectionState: MutableState<String>,
) = scope.launch {
    busyWork(householdBusyState, householdErrorState, languageState) {
        // With no signed-in user, the !! throws inside busyWork and gives an error message. The
        // household state is cleared only after both writes in joinAs succeed.
        joinAs(firestore, householdIdState.value, signedIn!!, null)
        householdIdState.value = ""
        householdOwnerUidState.value = ""
        householdNameState.value = ""
        householdMembers.clear()
        itemsCollectionState.value = ownItems(signedIn)
    }
}
