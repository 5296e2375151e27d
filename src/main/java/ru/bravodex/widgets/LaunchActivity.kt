package ru.bravodex.widgets

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Точка входа тапа по виджету: открывает приложение по bravodex://-пути из интента, без анимации.
 * Если открыть по пути не удалось — запускает приложение обычным лаунч-интентом.
 */
class LaunchActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    try {
      val u = intent?.getStringExtra(EXTRA_URI) ?: "bravodex://"
      // t — метка времени, чтобы каждый тап давал новый uri.
      val suffix = (if ("?" in u) "&" else "?") + "t=" + System.currentTimeMillis()
      // setPackage keeps this VIEW intent inside the app; if nothing here handles the URI,
      // startActivity throws and the catch falls back to the launch intent.
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u + suffix)).setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
      packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
    } finally {
      // finish runs on every path, so this activity never stays on screen.
      finish()
      overridePendingTransition(0, 0) // без собственной анимации перехода
    }
  }

  companion object { const val EXTRA_URI = "uri" }
}
