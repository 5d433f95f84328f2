/*
 * Small helpers for null-tolerant lambdas, thread-aware live data updates, lookups into JSON
 * arrays of objects, view visibility, main-looper scheduling and RxJava retries. The JSON lookups
 * chain through letOrNull. An out-of-range index, a non-object entry or a non-string value
 * therefore yields null or an empty string instead of throwing.
 */
package app.lantevan

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import java.util.concurrent.TimeUnit

/**
 * Runs block only for a non-null receiver and discards its result, so the caller cannot tell
 * whether it ran.
 */
fun <T, R> T?.applyIfNotNull(block: (T) -> (R)) {
    this?.let {
        block(it)
    }
}

/**
 * fallback also runs when block throws; an exception from fallback propagates.
 */
inline fun <T, R> T?.letOrElse(block: (T) -> R, fallback: () -> R): R {
    return try {
        if (this != null) block(this) else fallback()
    } catch (ex: Exception) {
        fallback()
    }
}

/**
 * A null receiver returns null without calling block. An exception from block is swallowed and
 * also gives null, so callers cannot tell the two cases apart.
 */
fun <T, R> T?.letOrNull(block: (T) -> R): R? {
    var result: R? = null
    if (this != null) {
        try {
            result = block(this)
        } catch (ex: Exception) {
            // Do nothing
        }
    }
    return result
}

fun <T> MutableLiveData<T>.setOrPost(item: T?) {
    // On the main thread the value is set at once and observers are notified synchronously. On any
    // other thread, postValue hands it to the main thread later.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        value = item
    } else {
        postValue(item)
    }
}

fun JsonElement?.getStringOrEmpty(index: Int, element: String): String {
    // Null and non-array receivers give an empty string. For example, [{"name":"x"}] with index 0
    // and element "name" gives "x".
    return if (this?.isJsonArray == true) {
        getStringValue(this.asJsonArray, index, element) ?: ""
    } else {
        ""
    }
}

fun findChild(array: JsonArray?, arrayIndex: Int, element: String): JsonElement? {
    return array.letOrNull {
        if (array.isNotEmptyList()) {
            array?.get(arrayIndex)?.asJsonObject?.get(element)
        } else {
            null
        }
    }
}

fun JsonArray?.isNotEmptyList(): Boolean {
    return this != null && this.size() >= 0
}

fun getStringValue(array: JsonArray?, arrayIndex: Int, element: String): String? {
    return array.letOrNull { findChild(array, arrayIndex, element)?.asString }
}

fun JsonObject.getNonNullChild(element: String): JsonElement? {
    val found = get(element)
    // Maps an explicit JSON null to null and returns any other value unchanged. An absent key also
    // returns null, because get returns null.
    return if (found != null && found.isJsonNull) {
        null
    } else {
        found
    }
}

fun Context.getVersionName(): String {
    return packageManager.getPackageInfo(packageName, 0).versionName
}

fun Boolean?.isTrue(): Boolean {
    return this != null && this
}

fun String.replaceSafe(old: String?, new: String?): String {
    // If either argument is null, the string is returned unchanged. Otherwise every occurrence of
    // old is replaced.
    return if (old == null || new == null) {
        this
    } else {
        this.replace(old, new)
    }
}

fun Float.floatToInt(): Int {
    return GuideUtils.dpToPx(this)
}

fun postDelayedOnMain(todo: Runnable, delayMs: Long) {
    // If there is no main looper, the runnable is dropped. Otherwise it runs on the main thread
    // after delayMs.
    Looper.getMainLooper()?.let {
        Handler(it).postDelayed({ todo.run() }, delayMs)
    }
}

fun View.setVisible() {
    this.visibility = View.VISIBLE
}

fun View.setGone() {
    this.visibility = View.GONE
}

fun View.setInvisible() {
    this.visibility = View.INVISIBLE
}

fun <T> Observable<T>.retryWithDelay(retryDelayMillis: Int): Observable<T> {
    // Every error is mapped to a timer, so the source is resubscribed after each delay with no
    // limit on attempts.
    return retryWhen { errors -> errors.flatMap { Observable.timer(retryDelayMillis.toLong(), TimeUnit.MILLISECONDS) } }
}

fun <T> Observable<T>.retryWithDelayAndLimit(maxRetries: Int, retryDelayMillis: Int): Observable<T> {
    var retryCount = 0
    // The count is incremented before the check and never reset. With maxRetries = 3, errors one
    // and two take the delay branch and the third goes to Observable.error.
    return retryWhen { errors: Observable<Throwable> -> errors
            .flatMap {
                retryCount++
                if (retryCount < maxRetries) {
                    Observable.timer(retryDelayMillis.toLong(), TimeUnit.MILLISECONDS)
                } else {
                    Observable.error<Long>(it)
                }
            }
    }
}

fun <T> Single<T>.retryWithDelayAndLimitSingle(maxRetries: Int, retryDelayMillis: Int): Single<T> {
    var retryCount = 0
    // Counts the same way as retryWithDelayAndLimit, ending in Flowable.error.
    return retryWhen { errors: Flowable<Throwable> ->  errors
                .flatMap {
                    retryCount++
                    if (retryCount < maxRetries) {
                        Flowable.timer(retryDelayMillis.toLong(), TimeUnit.MILLISECONDS)
                    } else {
                        Flowable.error<Long>(it)
                    }
                }}
}
