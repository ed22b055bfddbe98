package ai.renmelin.mobile

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.tasks.await

private suspend fun signInWithEmail(
    auth: FirebaseAuth,
    onError: (String) -> Unit,
    thai: Boolean,
    onBusy: (Boolean) -> Unit,
    isCreating: MutableState<Boolean>,
    emailValue: MutableState<String>,
    passwordValue: MutableState<String>
) {
    try {
        if (isCreating.value) {
            // Only the email is trimmed; the password is passed exactly as typed.
            auth.createUserWithEmailAndPassword(
                emailValue.value.trim(),
                passwordValue.value
            ).await()
        } else {
            auth.signInWithEmailAndPassword(
                emailValue.value.trim(),
                passwordValue.value
            ).await()
        }
    } catch (exception: Exception) {
        // Uses a fixed message when the exception has none.
        onError(
            exception.localizedMessage
                ?: if (thai) "เข้าสู่ระบบไม่สำเร็จ โปรดตรวจสอบข้อมูลแล้วลองอีกครั้ง" else "Sign-in failed. Check your details and try again."
        )
    } finally {
        // Runs after success and failure alike, so the busy state is always cleared.
        onBusy(false)
    }
}
