/*
 * Loads the stored history of the current chat from Firestore and appends it to the on-screen
 * message list, keeping only well-formed user and assistant entries.
 */
package ai.renmelin.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

internal class LoadChatMessagesAction(
    private val firestore: FirebaseFirestore,
    private val signedIn: FirebaseUser?,
    private val messages: SnapshotStateList<ChatLine>,
    private val chatIdState: MutableState<String>,
) {
    suspend operator fun invoke() {
        // signedIn!! throws when nobody is signed in; await suspends until the read finishes and
        // rethrows its failure.
        val snapshot =
            firestore
                .collection("users")
                .document(signedIn!!.uid)
                .collection("chats")
                .document(chatIdState.value)
                .get()
                .await()
        // A missing or non-list messages field gives null, which orEmpty turns into no lines.
        val body = snapshot.get("messages") as? List<*>
        // Filtering runs before takeLast, so 150 valid entries yield the last 100, and bad entries
        // never count toward the limit; existing lines stay in front.
        messages.addAll(
            body
                .orEmpty()
                .mapNotNull { item ->
                    val lineMap = item as? Map<*, *> ?: return@mapNotNull null
                    val role = lineMap["role"] as? String ?: return@mapNotNull null
                    val content = lineMap["content"] as? String ?: return@mapNotNull null
                    // Any other role, such as system, is dropped.
                    if (role !in listOf("user", "assistant")) return@mapNotNull null
                    // A missing or non-numeric createdAt becomes 0; a fractional number is
                    // truncated by toLong.
                    ChatLine(role, content, (lineMap["createdAt"] as? Number)?.toLong() ?: 0L)
                }.takeLast(100),
        )
    }
}
