package ai.renmelin.mobile

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope

/**
 * Callback of type (String) -> Unit that deletes the chat with the given id. It forwards the id
 * and the captured screen state to deleteChat.
 */
internal class DeleteChatAction(
    private val scope: CoroutineScope,
    private val firestore: FirebaseFirestore,
    private val signedIn: FirebaseUser?,
    private val recentChats: SnapshotStateList<ChatSummary>,
    private val preferences: SharedPreferences,
    private val messages: SnapshotStateList<ChatLine>,
    private val chatIdState: MutableState<String>,
    private val activeChatTitleState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val languageState: MutableState<String>,
) : (String) -> Unit {
    /**
     * chatId is passed last. The list order must match deleteChat's parameters.
     */
    override fun invoke(chatId: String) {
        deleteChat(
            scope,
            firestore,
            signedIn,
            recentChats,
            preferences,
            messages,
            chatIdState,
            activeChatTitleState,
            errorState,
            languageState,
            chatId,
        )
    }
}
