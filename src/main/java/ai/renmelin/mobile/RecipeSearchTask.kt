/*
 * Holds one recipe search's inputs and output holders, and runs searchRecipes when run is awaited.
 */
package ai.renmelin.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.firebase.auth.FirebaseUser

/**
 * mealPlan is fixed for each instance, so a given task always repeats the same kind of search.
 */
internal class RecipeSearchTask(
    private val mealPlan: Boolean,
    private val pantry: SnapshotStateList<HomeItem>,
    private val signedIn: FirebaseUser,
    private val language: MutableState<String>,
    private val recipeText: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val recipeSources: MutableState<List<Pair<String, String>>>,
    private val recipeShoppingItems: MutableState<List<String>>,
) {
    /**
     * mealPlan comes first in the constructor but is passed last in this call.
     */
    suspend fun run() = searchRecipes(
        pantry,
        signedIn,
        language,
        recipeText,
        busy,
        error,
        recipeSources,
        recipeShoppingItems,
        mealPlan,
    )
}
