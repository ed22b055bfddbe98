/*
 * Sends the current draft as a chat message by passing its text, plus chat, shopping and pantry
 * state, to sendMessage. The holders are shared with the screen, so sendMessage reads and updates
 * the state the UI shows. invoke returns only after sendMessage returns.
 */
package ai.renmelin.mobile

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope

/**
 * signedIn is nullable and forwarded as is.
 */
internal class SendMessageAction(
    private val draftState: MutableState<String>,
    private val messages: SnapshotStateList<ChatLine>,
    private val signedIn: FirebaseUser?,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val scope: CoroutineScope,
    private val activeChatTitleState: MutableState<String>,
    private val firestore: FirebaseFirestore,
    private val chatIdState: MutableState<String>,
    private val recentChats: SnapshotStateList<ChatSummary>,
    private val shopping: SnapshotStateList<HomeItem>,
    private val pantry: SnapshotStateList<HomeItem>,
    private val preferences: SharedPreferences,
    private val itemsCollectionState: MutableState<String>,
    private val languageState: MutableState<String>,
) {
    /**
     * Must run in a coroutine; the draft reaches sendMessage twice, as its holder and as its
     * current text.
     */
    suspend operator fun invoke() {
        // Read once before the call, so text keeps the value being sent even if sendMessage later
        // changes draftState.
        val text = draftState.value
        // The order is positional and must match sendMessage's parameters.
        sendMessage(
            messages,
            signedIn,
            busyState,
            errorState,
            draftState,
            scope,
            activeChatTitleState,
            firestore,
            chatIdState,
            recentChats,
            shopping,
            pantry,
            preferences,
            itemsCollectionState,
            languageState,
            text,
        )
    }
}
