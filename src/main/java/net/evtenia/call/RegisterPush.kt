package net.evtenia.call

/** Registers this device for push with the default options. */
internal suspend fun MainActivity.registerPush() {
    // The application context keeps this activity out of the push registration.
    Push.register(applicationContext)
}
