/*
 * Wraps household creation as a no-argument callback. The constructor captures the signed-in user,
 * Firestore and the Compose state holders once, and each call hands all of them to
 * createHousehold.
 */
package ai.renmelin.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope

/**
 * Every field is a reference to a live holder or list, so anything createHousehold writes into
 * them is visible to every other reader of those same holders.
 */
internal class CreateHouseholdAction(
    private val scope: CoroutineScope,
    private val householdBusy: MutableState<Boolean>,
    private val householdId: MutableState<String>,
    private val householdError: MutableState<String>,
    private val signedIn: FirebaseUser,
    private val firestore: FirebaseFirestore,
    private val shopping: SnapshotStateList<HomeItem>,
    private val pantry: SnapshotStateList<HomeItem>,
    private val householdMembers: SnapshotStateList<HouseholdMember>,
    private val language: MutableState<String>,
    private val householdName: MutableState<String>,
    private val householdOwnerUid: MutableState<String>,
    private val itemsCollection: MutableState<String>,
) : () -> Unit {
    /**
     * The object keeps no state of its own between calls, so invoking it twice starts two separate
     * createHousehold calls that share the same holders.
     */
    override fun invoke() {
        // The order matches createHousehold's parameters. householdId, householdError,
        // householdName and itemsCollection share a type, so a swap compiles silently.
        createHousehold(
            scope,
            householdBusy,
            householdId,
            householdError,
            signedIn,
            firestore,
            shopping,
            pantry,
            householdMembers,
            language,
            householdName,
            householdOwnerUid,
            itemsCollection,
        )
    }
}
