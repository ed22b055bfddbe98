/*
 * Packages joining by invite as a callback that takes only the invite code. The user, Firestore
 * and household state holders are captured at construction and forwarded on every call.
 */
package ai.renmelin.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope

internal class JoinHouseholdAction(
    private val scope: CoroutineScope,
    private val householdBusy: MutableState<Boolean>,
    private val householdError: MutableState<String>,
    private val firestore: FirebaseFirestore,
    private val signedIn: FirebaseUser,
    private val householdMembers: SnapshotStateList<HouseholdMember>,
    private val language: MutableState<String>,
    private val householdId: MutableState<String>,
    private val householdName: MutableState<String>,
    private val householdOwnerUid: MutableState<String>,
    private val itemsCollection: MutableState<String>,
) : (String) -> Unit {
    /**
     * The invite code is given on each call and passed through as it is, with no trimming or empty
     * check here.
     */
    override fun invoke(inviteCode: String) {
        // Five arguments in a row are MutableState<String>, so their order must match
        // joinHousehold's parameters or the wrong holders get written.
        joinHousehold(
            scope,
            householdBusy,
            householdError,
            firestore,
            signedIn,
            householdMembers,
            language,
            householdId,
            householdName,
            householdOwnerUid,
            itemsCollection,
            inviteCode,
        )
    }
}
