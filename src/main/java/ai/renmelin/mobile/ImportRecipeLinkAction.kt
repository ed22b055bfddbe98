/*
 * Wraps a recipe-link import as a callable object that holds one url together with the sign-in,
 * busy, error, shopping, pantry and status state. Its invoke hands all of these to
 * importRecipeLink in a single call and adds no logic of its own.
 */
package ai.renmelin.mobile

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope

/**
 * Each instance is bound to one url fixed at construction, so importing a different link needs a
 * new instance.
 */
private class ImportRecipeLinkAction(
    private val url: String,
    private val signedIn: FirebaseUser?,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val shoppingImportStatusState: MutableState<String>,
    private val shopping: SnapshotStateList<HomeItem>,
    private val pantry: SnapshotStateList<HomeItem>,
    private val preferences: SharedPreferences,
    private val scope: CoroutineScope,
    private val itemsCollectionState: MutableState<String>,
    private val firestore: FirebaseFirestore,
    private val languageState: MutableState<String>,
    private val recipeShoppingItemsState: MutableState<List<String>>,
) {
    /**
     * Suspends, so it must be called from a coroutine. The url is passed last, after the state
     * arguments, to match importRecipeLink.
     */
    suspend operator fun invoke() {
        // Fields are read at call time and state holders are object references, so
        // importRecipeLink sees and can change the same state the screen uses.
        importRecipeLink(
            signedIn,
            busyState,
            errorState,
            shoppingImportStatusState,
            shopping,
            pantry,
            preferences,
            scope,
            itemsCollectionState,
            firestore,
            languageState,
            recipeShoppingItemsState,
            url,
        )
    }
}
