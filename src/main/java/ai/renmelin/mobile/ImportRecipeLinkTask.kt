/*
 * Binds one recipe link to the user, Firestore, preferences, scope and UI state that the import
 * needs, so a caller can later start the import with a single suspend call.
 */
package ai.renmelin.mobile

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope

/**
 * The url is fixed for each instance, so importing a different link needs a new task object.
 */
internal class ImportRecipeLinkTask(
    private val url: String,
    private val signedIn: FirebaseUser,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val shoppingImportStatus: MutableState<String>,
    private val shopping: SnapshotStateList<HomeItem>,
    private val pantry: SnapshotStateList<HomeItem>,
    private val preferences: SharedPreferences,
    private val scope: CoroutineScope,
    private val itemsCollection: MutableState<String>,
    private val firestore: FirebaseFirestore,
    private val language: MutableState<String>,
    private val recipeShoppingItems: MutableState<List<String>>,
) {
    /**
     * Must be called from a coroutine, and it returns whatever importRecipeLink returns. The url
     * is declared first in the constructor but passed last here, to match importRecipeLink's
     * parameter order.
     */
    suspend fun run() = importRecipeLink(
        signedIn,
        busy,
        error,
        shoppingImportStatus,
        shopping,
        pantry,
        preferences,
        scope,
        itemsCollection,
        firestore,
        language,
        recipeShoppingItems,
        url,
    )
}
