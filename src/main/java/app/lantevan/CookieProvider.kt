package app.lantevan

import android.os.Build
import app.network.CookieRepository
import com.obsatec.streaming.BaseApplication
import okhttp3.Cookie

object CookieProvider {

  /**
   * Built once on first use; BaseApplication must already be available.
   */
  @JvmField
  val userAgent = "Acme/tv/" + BaseApplication.getInstance().getVersionName() + "/" + Build.MODEL

  /**
   * User cookies, or null if they could not be read.
   */
  val cookies: List<Cookie>?
    get() = letOrNull { CookieRepository.getInstance().getCookies() }
}
