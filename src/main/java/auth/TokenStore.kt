package auth

import android.content.Context

/** The signed-in tokens, in the preferences and keys that WebAppBridge.saveTokens writes. */
object TokenStore {
    fun saveTokens(context: Context, access: String, refresh: String, user: String) {
        context.getSharedPreferences("reklamachi_tokens", Context.MODE_PRIVATE).edit()
            .putString("accessToken", access).putString("refreshToken", refresh)
            .putString("user", user).putLong("savedAt", System.currentTimeMillis()).apply()
    }
}
