/*
 * Bundles household state holders, Firestore and the signed-in user into a no-argument function
 * value that hands them all to leaveHousehold. Because it is a () -> Unit, it fits anywhere a
 * plain click handler is expected. The class changes no state itself; any change goes through the
 * shared holders it passes on.
 */
package ai.renmelin.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope

/**
 * signedIn may be null and is passed on unchecked, so a missing user is handled by leaveHousehold.
 */
internal class LeaveHouseholdAction(
    private val signedIn: FirebaseUser?,
    private val scope: CoroutineScope,
    private val householdBusyState: MutableState<Boolean>,
    private val householdIdState: MutableState<String>,
    private val householdOwnerUidState: MutableState<String>,
    private val languageState: MutableState<String>,
    private val householdErrorState: MutableState<String>,
    private val firestore: FirebaseFirestore,
    private val householdMembers: SnapshotStateList<HouseholdMember>,
    private val householdNameState: MutableState<String>,
    private val itemsCollectionState: MutableState<String>,
) : () -> Unit {
    /**
     * invoke does not suspend, so ordinary UI code can call it; the captured scope travels with
     * the other arguments.
     */
    override fun invoke() {
        // Arguments are positional, so their order must match leaveHousehold's parameters.
        leaveHousehold(
            signedIn,
            scope,
            householdBusyState,
            householdIdState,
            householdOwnerUidState,
            languageState,
            householdErrorState,
            firestore,
            householdMembers,
            householdNameState,
            itemsCollectionState,
        )
    }
}
