package ai.renmelin.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Firebase must be ready before auth and store are fetched, since both are bound to this
        // app instance.
        val firebase = initializeRenmeLinFirebase()
        val auth = FirebaseAuth.getInstance(firebase)
        val store = FirebaseFirestore.getInstance(firebase)
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = Leaf,
                    onPrimary = Color.White,
                    secondary = Lime,
                    background = Paper,
                    onBackground = Ink,
                    surface = CardCream,
                    onSurface = Ink,
                    error = Color(0xFFB0443C)
                )
            ) {
                RenmeLinApp(auth, store, this)
            }
        }
    }

    private fun initializeRenmeLinFirebase(): FirebaseApp {
        // Reuse the default app if it already exists, e.g. when the activity is recreated, because
        // initializing the same app name twice throws.
        val existing = FirebaseApp.getApps(this).firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME }
        if (existing != null) return existing
        val options = FirebaseOptions.Builder()
            .setApiKey(getString(R.string.firebase_api_key))
            .setApplicationId(getString(R.string.firebase_app_id))
            .setProjectId(getString(R.string.firebase_project_id))
            .setGcmSenderId(getString(R.string.firebase_sender_id))
            .setStorageBucket(getString(R.string.firebase_storage_bucket))
            .build()
        // With no app name given, this creates the default app; otherwise fall back to the
        // existing default instance.
        return FirebaseApp.initializeApp(this, options) ?: FirebaseApp.getInstance()
    }
}
