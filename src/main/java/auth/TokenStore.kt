package auth

import android.content.Context

/** Stores the signed-in tokens; the bridge's saveTokens and NotifWorker's refresh both write here. */
object TokenStore {
    fun saveTokens(context: Context, access: String, refresh: String, user: String) {
        context.getSharedPreferences("reklamachi_tokens", Context.MODE_PRIVATE).edit()
            .putString("accessToken", access).putString("refreshToken", refresh)
            .putString("user", user).putLong("savedAt", System.currentTimeMillis()).apply()
    }
}
