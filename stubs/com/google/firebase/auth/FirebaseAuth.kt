// Stand-in for Firebase Authentication, which no registry serves here: email accounts, kept in memory.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseUser(val uid: String, val email: String?)

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val accounts = mutableMapOf<String, Pair<String, FirebaseUser>>()
    private val listeners = mutableListOf<AuthStateListener>()

    var currentUser: FirebaseUser? = null
        private set

    /**
     * Any password is accepted here, while Firebase rejects one shorter than six characters.
     * Firebase's task gives an AuthResult, not the user.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<FirebaseUser> {
        if (email in accounts) return Tasks.forException(Exception("The email address is already in use."))
        accounts[email] = password to FirebaseUser(UUID.randomUUID().toString(), email)
        return signInWithEmailAndPassword(email, password)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<FirebaseUser> {
        val account = accounts[email]?.takeIf { it.first == password } ?: return Tasks.forException(Exception("The email or password is wrong."))
        setUser(account.second)
        return Tasks.forResult(account.second)
    }

    fun signOut() = setUser(null)

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    private fun setUser(user: FirebaseUser?) {
        currentUser = user
        listeners.toList().forEach { it.onAuthStateChanged(this) }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(app: FirebaseApp) = instance
    }
}
