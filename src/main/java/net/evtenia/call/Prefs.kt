/*
 * Exposes app settings as typed properties over one private SharedPreferences file. Each getter
 * reads its key with a built-in default and holds no copy in a field, so every read sees the
 * latest stored value. Each setter writes through apply(), so later reads see the change at once
 * while the disk write finishes in the background. Settings are grouped into server and session,
 * notifications, media, captions, effects and the call speaker, and room keys are stored per
 * caller-supplied id.
 */
package net.evtenia.call

import android.content.Context
import android.content.SharedPreferences

/**
 * App settings, each persisted in SharedPreferences.
 */
class Prefs(ctx: Context) {
    /**
     * Every property reads and writes this one file, opened in private mode.
     */
    private val prefs: SharedPreferences = ctx.getSharedPreferences(
        "alphacall",
        Context.MODE_PRIVATE
    )

    /**
     * getString is nullable, so the default is repeated after the elvis operator to keep the
     * property non-null; every String property here uses the same pattern.
     */
    var server: String
        get() = prefs.getString("server", "call.example") ?: "call.example"
        set(v) = prefs.edit().putString("server", v).apply()

    var serverName: String
        get() = prefs.getString("serverName", "AlphaCall") ?: "AlphaCall"
        set(v) = prefs.edit().putString("serverName", v).apply()

    /**
     * A fresh install has no stored value, so it reads as not onboarded.
     */
    var onboarded: Boolean
        get() = prefs.getBoolean("onboarded", false)
        set(v) = prefs.edit().putBoolean("onboarded", v).apply()

    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(v) = prefs.edit().putString("token", v).apply()

    var meJson: String
        get() = prefs.getString("", "") ?: ""
        set(v) = prefs.edit().putString("", v).apply()

    var pushSent: String
        get() = prefs.getString("pushSent", "") ?: ""
        set(v) = prefs.edit().putString("pushSent", v).apply()

    var pkce: String
        get() = prefs.getString("pkce", "") ?: ""
        set(v) = prefs.edit().putString("pkce", v).apply()

    /**
     * Returns an empty string when no key has been stored for this id.
     */
    fun roomKey(id: String): String = prefs.getString("" + id, "") ?: ""

    /**
     * The two-argument overload writes instead of reads, and a following roomKey(id) call already
     * sees the new value.
     */
    fun roomKey(id: String, k: String) {
        prefs.edit().putString("" + id, k).apply()
    }

    // Notifications
    var nMessages: Boolean
        get() = prefs.getBoolean("nMsg", true)
        set(v) = prefs.edit().putBoolean("nMsg", v).apply()
    /**
     * Like nMessages, each notification switch defaults to enabled until set to false.
     */
    var nPreview: Boolean
        get() = prefs.getBoolean("nPrev", true)
        set(v) = prefs.edit().putBoolean("nPrev", v).apply()
    var nSound: Boolean
        get() = prefs.getBoolean("nSound", true)
        set(v) = prefs.edit().putBoolean("nSound", v).apply()
    var nVibrate: Boolean
        get() = prefs.getBoolean("", true)
        set(v) = prefs.edit().putBoolean("", v).apply()
    var nCalls: Boolean
        get() = prefs.getBoolean("nCalls", true)
        set(v) = prefs.edit().putBoolean("nCalls", v).apply()
    var nInApp: Boolean
        get() = prefs.getBoolean("", true)
        set(v) = prefs.edit().putBoolean("", v).apply()

    // Chat quick-emoji recents
    var recentEmoji: List<String>
        get() = (prefs.getString("", "") ?: "").split(*charArrayOf()).filter { it.isNotEmpty() }
        set(v) = prefs.edit().putString("", v.joinToString("")).apply()

    // Media quality
    var mQuality: String
        get() = prefs.getString("mQuality", "auto") ?: "auto"
        set(v) = prefs.edit().putString("mQuality", v).apply()
    /**
     * Media defaults differ: noise suppression starts on, while low data, battery saving and
     * push-to-talk start off.
     */
    var mLowData: Boolean
        get() = prefs.getBoolean("", false)
        set(v) = prefs.edit().putBoolean("", v).apply()
    var mBattery: Boolean
        get() = prefs.getBoolean("mBattery", false)
        set(v) = prefs.edit().putBoolean("mBattery", v).apply()
    var mNoise: Boolean
        get() = prefs.getBoolean("mNoise", true)
        set(v) = prefs.edit().putBoolean("mNoise", v).apply()
    var mPtt: Boolean
        get() = prefs.getBoolean("", false)
        set(v) = prefs.edit().putBoolean("", v).apply()

    // Live captions
    var cLang: String
        get() = prefs.getString("cLang", "") ?: ""
        set(v) = prefs.edit().putString("cLang", v).apply()
    var cShow: Boolean
        get() = prefs.getBoolean("cShow", true)
        set(v) = prefs.edit().putBoolean("cShow", v).apply()
    /**
     * Caption size, color and background are stored as plain ints with defaults 1, 0 and 1, and
     * their meaning is left to the code that reads them.
     */
    var cSize: Int
        get() = prefs.getInt("cSize", 1)
        set(v) = prefs.edit().putInt("cSize", v).apply()
    var cColor: Int
        get() = prefs.getInt("cColor", 0)
        set(v) = prefs.edit().putInt("cColor", v).apply()
    var cBg: Int
        get() = prefs.getInt("", 1)
        set(v) = prefs.edit().putInt("", v).apply()

    // Effects
    var fxBg: String
        get() = prefs.getString("", "None") ?: "None"
        set(v) = prefs.edit().putString("", v).apply()
    /**
     * Stored as a string name with "indigo" as the default.
     */
    var fxImage: String
        get() = prefs.getString("fxImage", "indigo") ?: "indigo"
        set(v) = prefs.edit().putString("fxImage", v).apply()
    var fxLight: Boolean
        get() = prefs.getBoolean("fxLight", false)
        set(v) = prefs.edit().putBoolean("fxLight", v).apply()
    /**
     * The light and frame effects both start off.
     */
    var fxFrame: Boolean
        get() = prefs.getBoolean("fxFrame", false)
        set(v) = prefs.edit().putBoolean("fxFrame", v).apply()

    // Speaker default for calls
    var speakerDefault: Boolean
        get() = prefs.getBoolean("speaker", true)
        set(v) = prefs.edit().putBoolean("speaker", v).apply()
}
