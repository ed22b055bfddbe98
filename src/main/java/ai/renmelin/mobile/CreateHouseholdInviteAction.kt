/*
 * Turns invite creation into a one-argument callback. It supplies the captured user, Firestore and
 * state holders, and takes only the name at call time.
 */
package ai.renmelin.mobile

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope

internal class CreateHouseholdInviteAction(
    private val signedIn: FirebaseUser,
    private val scope: CoroutineScope,
    private val householdBusy: MutableState<Boolean>,
    private val householdId: MutableState<String>,
    private val householdOwnerUid: MutableState<String>,
    private val householdError: MutableState<String>,
    private val householdInviteCode: MutableState<String>,
    private val firestore: FirebaseFirestore,
    private val language: MutableState<String>,
) : (String) -> Unit {
    /**
     * The name comes from the caller on each call, while everything else is fixed when the object
     * is built.
     */
    override fun invoke(name: String) {
        // Several arguments are MutableState<String>, so their order must follow
        // createHouseholdInvite's parameters.
        createHouseholdInvite(
            signedIn,
            scope,
            householdBusy,
            householdId,
            householdOwnerUid,
            householdError,
            householdInviteCode,
            firestore,
            language,
            name,
        )
    }
}
