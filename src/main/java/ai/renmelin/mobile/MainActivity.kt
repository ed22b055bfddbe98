/*
 * Builds a Firebase app from string resources and renders one Compose tree from it: a sign-in form
 * while no user is signed in, otherwise a tabbed screen. An auth listener tracks the current user,
 * and Screen is keyed by uid, so every remembered list and text field is rebuilt for each account.
 * Screen holds all page state as remembered Compose state and hands those same objects to action
 * and task objects, which run in coroutines on the composition's scope. On first composition per
 * user it loads recent chats and any household, and the item lists reload whenever the items
 * collection path changes.
 */
package ai.renmelin.mobile

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.*
import androidx.compose.ui.unit.dp
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Firebase must exist before the auth and Firestore instances are taken from it.
        val firebase = initializeRenmeLinFirebase()
        val auth = FirebaseAuth.getInstance(firebase)
        val store = FirebaseFirestore.getInstance(firebase)
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = Leaf,
                    onPrimary = Color.White,
                    secondary = Lime,
                    background = Paper,
                    onBackground = Ink,
                    surface = CardCream,
                    onSurface = Ink,
                    error = Color(0xFFB0443C)
                )
            ) {
                RenmeLinApp(auth, store, this)
            }
        }
    }

    /**
     * Reuses the default app if this process already has one, since initializing the same name
     * twice makes Firebase throw.
     */
    private fun initializeRenmeLinFirebase(): FirebaseApp {
        val existing = FirebaseApp.getApps(this).firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME }
        if (existing != null) return existing
        val options = FirebaseOptions.Builder()
            .setApiKey(getString(R.string.firebase_api_key))
            .setApplicationId(getString(R.string.firebase_app_id))
            .setProjectId(getString(R.string.firebase_project_id))
            .setGcmSenderId(getString(R.string.firebase_sender_id))
            .setStorageBucket(getString(R.string.firebase_storage_bucket))
            .build()
        // Registers the options under the default name; getInstance returns that default app if
        // the call yields null.
        return FirebaseApp.initializeApp(this, options) ?: FirebaseApp.getInstance()
    }
}

/**
 * Palette shared by the theme in onCreate and the Paper background of the app column.
 */
val Leaf = Color(0xFF2E7D32)
val Lime = Color(0xFF9CCC65)
val Paper = Color(0xFFF6F8EE)
val Ink = Color(0xFF1B2A1E)
val CardCream = Color(0xFFFFFBEA)

@Composable
fun RenmeLinApp(auth: FirebaseAuth, store: FirebaseFirestore, activity: ComponentActivity) {
    // Writes the resource value into the file-level apiBaseUrl on each composition, before Screen
    // composes.
    apiBaseUrl = activity.getString(R.string.api_base_url)
    val appSettings = remember { activity.getSharedPreferences("renmelin", Context.MODE_PRIVATE) }
    // Never null because a default is passed; the value "th" is what switches sign-in errors to
    // Thai.
    val language = remember { mutableStateOf(appSettings.getString("language", "en")!!) }
    // Seeded from the current user, then kept current by a listener that is removed when auth
    // changes or this leaves composition.
    val user = remember { mutableStateOf(auth.currentUser) }
    DisposableEffect(auth) {
        val listener = FirebaseAuth.AuthStateListener { user.value = it.currentUser }
        auth.addAuthStateListener(listener)
        onDispose { auth.removeAuthStateListener(listener) }
    }
    // A sign-out switches the key below to null, so the sign-in form also starts with empty
    // fields.
    Column(Modifier.fillMaxSize().background(Paper).padding(12.dp).verticalScroll(rememberScrollState())) {
        // Each user's screen starts with its own state.
        key(user.value?.uid) { Screen(auth, store, activity, user.value, appSettings, language) }
    }
}

/**
 * Each call gets its own remembered empty string, identified by its position in the composition.
 */
@Composable
private fun text() = remember { mutableStateOf("") }

/**
 * Binds the state both ways; hidden masks the typed text with the password transformation.
 */
@Composable
private fun Field(state: MutableState<String>, label: String, hidden: Boolean = false) {
    OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None)
}

@Composable
private fun Screen(auth: FirebaseAuth, store: FirebaseFirestore, activity: ComponentActivity, signedIn: FirebaseUser?, appSettings: SharedPreferences, language: MutableState<String>) {
    // Coroutines launched here are cancelled when Screen leaves composition, which includes a
    // change of user key.
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // Shared by both branches, so errors show above either the sign-in form or the tabs.
    val error = text()
    if (busy.value) Text(tr(language.value, "กำลังทำงาน…", "Working…"))
    Text(error.value, color = MaterialTheme.colorScheme.error)
    // The early return skips every remembered state below, so none of it exists while signed out.
    if (signedIn == null) {
        val email = text()
        val password = text()
        val creating = remember { mutableStateOf(false) }
        Field(email, "Email")
        Field(password, "Password", true)
        Button({
            // Cleared again by signInWithEmail's finally block; the button stays disabled
            // meanwhile.
            busy.value = true
            error.value = ""
            scope.launch { signInWithEmail(auth, { error.value = it }, language.value == "th", { busy.value = it }, creating, email, password) }
        }, enabled = !busy.value) { Text("Continue") }
        // Flips between creating an account and signing in to an existing one.
        Button({ creating.value = !creating.value }) { Text(if (creating.value) "I have an account" else "New account") }
        return
    }
    val page = remember { mutableStateOf(Page.HOME) }
    val messages = remember { mutableStateListOf<ChatLine>() }
    val recentChats = remember { mutableStateListOf<ChatSummary>() }
    val shopping = remember { mutableStateListOf<HomeItem>() }
    val pantry = remember { mutableStateListOf<HomeItem>() }
    val householdMembers = remember { mutableStateListOf<HouseholdMember>() }
    // Collection path for both lists, starting from ownItems for this user; any new value reloads
    // the lists through the effect below.
    val itemsCollection = remember { mutableStateOf(ownItems(signedIn)) }
    val recipeSources = remember { mutableStateOf(listOf<Pair<String, String>>()) }
    val recipeShoppingItems = remember { mutableStateOf(listOf<String>()) }
    val draft = text()
    val chatId = text()
    val chatTitle = text()
    val newTitle = text()
    val newItem = text()
    val recipeText = text()
    val recipeLink = text()
    val shoppingImportStatus = text()
    val householdId = text()
    val householdName = text()
    val householdOwnerUid = text()
    val householdInviteCode = text()
    val inviteCode = text()
    // Runs once per signed-in Screen; runCatching drops any failure, and a failure loading chats
    // also skips the household lookup.
    LaunchedEffect(Unit) {
        runCatching {
            loadRecentChats(store, signedIn, recentChats)
            // A users document without a householdId field leaves the lists on the user's own
            // collection.
            val id = store.document("users/${signedIn.uid}").get().await().getString("householdId")
            if (id != null) openHousehold(store, id, householdId, householdName, householdOwnerUid, itemsCollection, householdMembers)
        }
    }
    // Keyed on the path, so a change cancels any running load and starts a new one.
    LaunchedEffect(itemsCollection.value) { runCatching { loadItems(store, itemsCollection.value, shopping, pantry) } }
    // The selected index is the ordinal, so the tab order follows the order of Page entries.
    ScrollableTabRow(page.value.ordinal) {
        Page.entries.forEach { Tab(page.value == it, { page.value = it; error.value = "" }, text = { Text(it.label) }) }
    }
    when (page.value) {
        Page.HOME -> {
            Text(tr(language.value, "สวัสดี ", "Hello, ") + signedIn.email)
            // The action object serves as the click handler; the label names the language the
            // button switches to.
            Button(RenmeLinAppToggleLanguage(appSettings, language)) { Text(tr(language.value, "English", "ภาษาไทย")) }
            // The auth listener then sets the user to null, which swaps Screen for a fresh sign-in
            // form.
            Button({ auth.signOut() }) { Text("Sign out") }
        }
        Page.CHAT -> {
            Text(chatTitle.value)
            messages.forEach { Text(it.role + ": " + it.content) }
            Field(draft, "Message")
            // Rebuilt on each recomposition around the same state objects; the button is disabled
            // while busy.
            val send = SendMessageAction(draft, messages, signedIn, busy, error, scope, chatTitle, store, chatId, recentChats, shopping, pantry, appSettings, itemsCollection, language)
            Button({ scope.launch { send() } }, enabled = !busy.value) { Text("Send") }
            Field(newTitle, "New title")
            val rename = RenameChatAction(scope, store, signedIn, recentChats, chatId, chatTitle, language, error)
            val delete = DeleteChatAction(scope, store, signedIn, recentChats, appSettings, messages, chatId, chatTitle, error, language)
            recentChats.forEach { chat ->
                Row {
                    // Messages are cleared and chatId set before the load, so the loader reads the
                    // new id and old lines don't mix in.
                    Text(chat.title, Modifier.weight(1f).clickable {
                        messages.clear()
                        chatId.value = chat.id
                        chatTitle.value = chat.title
                        scope.launch { runCatching { LoadChatMessagesAction(store, signedIn, messages, chatId)() } }
                    })
                    // Passes the New title text as it is at click time.
                    Button({ rename(chat.id, newTitle.value) }) { Text("Rename") }
                    Button({ delete(chat.id) }) { Text("Delete") }
                }
            }
        }
        Page.SHOPPING, Page.PANTRY -> {
            // valueOf works because only SHOPPING and PANTRY reach this branch and ListKind uses
            // the same names.
            val kind = ListKind.valueOf(page.value.name)
            val items = if (kind == ListKind.PANTRY) pantry else shopping
            // Captured at composition, so clicks use the path shown at that time.
            val collection = itemsCollection.value
            Field(newItem, "New item")
            // Blank input adds nothing, but the field is cleared either way.
            Button({ scope.launch { if (newItem.value.isNotBlank()) addItem(store, collection, kind, items, newItem.value); newItem.value = "" } }) { Text("Add") }
            items.forEach { item ->
                Row(Modifier.toggleable(item.checked) { checked ->
                    items.replaceAll { if (it.id == item.id) it.copy(checked = checked) else it }
                    // The local list changes first so the box flips at once; the saved copy
                    // carries the new checked value, not the stale one.
                    scope.launch { saveItem(store, collection, kind, item.copy(checked = checked)) }
                }) {
                    // No callback here, because the row's toggleable handles every tap.
                    Checkbox(item.checked, null)
                    Text(item.name, Modifier.weight(1f))
                    // remove(item) drops the first equal entry, then the document with the same id
                    // is deleted from the current collection.
                    Button({ items.remove(item); scope.launch { store.collection(collection).document(item.id).delete().await() } }) { Text("Remove") }
                }
            }
        }
        Page.RECIPES -> {
            // false builds the Recipe ideas button and true builds Meal plan, each with its own
            // task.
            for (mealPlan in listOf(false, true)) {
                val search = RecipeSearchTask(mealPlan, pantry, signedIn, language, recipeText, busy, error, recipeSources, recipeShoppingItems)
                Button({ scope.launch { search.run() } }) { Text(if (mealPlan) "Meal plan" else "Recipe ideas") }
            }
            Field(recipeLink, "Recipe link")
            // Takes the link text at composition; editing it recomposes and rebuilds the task with
            // the new value.
            val import = ImportRecipeLinkTask(recipeLink.value, signedIn, busy, error, shoppingImportStatus, shopping, pantry, appSettings, scope, itemsCollection, store, language, recipeShoppingItems)
            Button({ scope.launch { import.run() } }) { Text("Import link") }
            Text(shoppingImportStatus.value)
            Text(recipeText.value)
            recipeSources.value.forEach { (title, url) -> Text("$title: $url") }
            Text(recipeShoppingItems.value.joinToString(", "))
        }
        Page.HOUSEHOLD -> {
            Field(householdName, "Household name")
            // An empty id means no household, so only create and join are offered.
            if (householdId.value.isEmpty()) {
                Button(CreateHouseholdAction(scope, busy, householdId, error, signedIn, store, shopping, pantry, householdMembers, language, householdName, householdOwnerUid, itemsCollection)) { Text("Create household") }
                Field(inviteCode, "Invite code")
                val join = JoinHouseholdAction(scope, busy, error, store, signedIn, householdMembers, language, householdId, householdName, householdOwnerUid, itemsCollection)
                Button({ join(inviteCode.value) }) { Text("Join") }
            } else {
                val invite = CreateHouseholdInviteAction(signedIn, scope, busy, householdId, householdOwnerUid, error, householdInviteCode, store, language)
                Button({ invite(householdName.value) }) { Text("Create invite") }
                Text("Code: " + householdInviteCode.value)
                householdMembers.forEach { Text("${it.email} (${it.role})") }
                Button(LeaveHouseholdAction(signedIn, scope, busy, householdId, householdOwnerUid, language, error, store, householdMembers, householdName, itemsCollection)) { Text("Leave household") }
            }
        }
        Page.HELP -> {
            // Local to this branch, so it starts empty each time the Help tab is opened.
            val help = text()
            @Suppress("DEPRECATION")
            val installed = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
            // Runs once each time Help enters composition; an update counts only with a higher
            // versionCode than the installed one.
            LaunchedEffect(Unit) {
                val update = checkForAppUpdate()?.takeIf { it.versionCode > installed }
                val ai = runCatching { requestApiHealth() }.getOrNull()
                // For example a configured service with providers a and b and no update gives "AI:
                // configured (a, b)" then "The app is up to date".
                help.value = (if (ai == null) "The service can't be reached" else "AI: ${if (ai.aiConfigured) "configured" else "not configured"} (${ai.providers.joinToString()})") +
                    (if (update == null) "\nThe app is up to date" else "\nUpdate available: ${update.versionName}\n${update.apkUrl}\nSHA-256: ${update.sha256}")
            }
            Text(help.value)
        }
    }
}

/**
 * Creates an account or signs in depending on isCreating; the email is trimmed and the password is
 * sent as typed. On success nothing is written, so error keeps the empty value the caller set, and
 * the auth listener moves the user on.
 */
private suspend fun signInWithEmail(
    auth: FirebaseAuth,
    onError: (String) -> Unit,
    thai: Boolean,
    onBusy: (Boolean) -> Unit,
    isCreating: MutableState<Boolean>,
    emailValue: MutableState<String>,
    passwordValue: MutableState<String>
) {
    try {
        if (isCreating.value) {
            // await suspends until the task finishes and rethrows its failure into the catch
            // below.
            auth.createUserWithEmailAndPassword(
                emailValue.value.trim(),
                passwordValue.value
            ).await()
        } else {
            auth.signInWithEmailAndPassword(
                emailValue.value.trim(),
                passwordValue.value
            ).await()
        }
    } catch (exception: Exception) {
        // The exception's own message wins; the fixed Thai or English text is used only when it
        // has none.
        onError(
            exception.localizedMessage
                ?: if (thai) "เข้าสู่ระบบไม่สำเร็จ โปรดตรวจสอบข้อมูลแล้วลองอีกครั้ง" else "Sign-in failed. Check your details and try again."
        )
    } finally {
        // Runs on success and failure alike, so the Continue button is always re-enabled.
        onBusy(false)
    }
}
