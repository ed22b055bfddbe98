/*
 * Lets UI code rename a chat through a two-argument function value, keeping Firestore, the user
 * and the shared chat state out of the call site.
 */
package ai.renmelin.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope

/**
 * Callback of type (String, String) -> Unit that forwards a rename to renameChat with the
 * captured state.
 */
internal class RenameChatAction(
    private val scope: CoroutineScope,
    private val firestore: FirebaseFirestore,
    private val signedIn: FirebaseUser?,
    private val recentChats: SnapshotStateList<ChatSummary>,
    private val chatIdState: MutableState<String>,
    private val activeChatTitleState: MutableState<String>,
    private val languageState: MutableState<String>,
    private val errorState: MutableState<String>,
) : (String, String) -> Unit {
    /**
     * Both parameters are String, so swapped chatId and title arguments still compile.
     */
    override fun invoke(
        chatId: String,
        title: String,
    ) {
        // Three captured holders share the type MutableState<String>, so reordering this list also
        // compiles and would route title, language and error state to the wrong parameters.
        renameChat(
            scope,
            firestore,
            signedIn,
            recentChats,
            chatIdState,
            activeChatTitleState,
            languageState,
            errorState,
            chatId,
            title,
        )
    }
}
