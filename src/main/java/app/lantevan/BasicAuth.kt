/*
 * Builds an HTTP Basic authorization header value from the stored username and password. When no
 * username is stored, it uses a generated id as both username and password.
 */
package app.lantevan

import android.text.TextUtils
import android.util.Base64
import app.data.AppPreferences
import app.identity.IdGenerator

object BasicAuth {

  private fun buildBasicAuth(username: String, password: String): String {
    // With user "a" and password "b", "a:b" is encoded and prefixed with "Basic ". NO_WRAP keeps
    // the result on one line.
    return "Basic " + base64Encode("$username:$password")
  }

  private fun base64Encode(value: String): String {
    return Base64.encodeToString(value.toByteArray(), Base64.NO_WRAP)
  }

  val authHeader: String? get() {
    val preferences = AppPreferences
    var header: String? = null
    val userName = preferences.userName
    if (TextUtils.isEmpty(userName)) {
      val userId = IdGenerator().next()
      // If the generator returns null, the header stays null.
      if (userId != null) {
        header = buildBasicAuth(userId, userId)
      }
    } else {
      header = buildBasicAuth(userName, preferences.userPassword)
    }
    return header
  }
}
