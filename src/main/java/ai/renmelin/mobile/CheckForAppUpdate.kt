package ai.renmelin.mobile

// Any failure while asking for an update is reported as "no update".
internal suspend fun checkForAppUpdate(): AppUpdate? = runCatching { requestAppUpdate() }.getOrNull()
