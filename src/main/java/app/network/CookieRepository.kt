package app.network

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * The session cookies the backend sets, kept for the process and sent back with every request.
 */
class CookieRepository private constructor() : CookieJar {
    private val cookies = ArrayList<Cookie>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (cookie in cookies) {
            this.cookies.removeAll { it.name() == cookie.name() }
            this.cookies.add(cookie)
        }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies.filter { it.matches(url) }

    @Synchronized
    fun getCookies(): List<Cookie> = ArrayList(cookies)

    companion object {
        private val instance = CookieRepository()

        fun getInstance(): CookieRepository = instance
    }
}
