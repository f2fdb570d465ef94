/*
 * Shared extension helpers for null handling, view visibility and fades, main-thread posting,
 * RxJava retry, Gson lookups and reflective calls. The JSON readers chain through findAttribute
 * and letSafely, so an out-of-range index, wrong element type or failed conversion becomes null or
 * a default instead of an exception. setTextWithFade chains fadeOut, a text swap and fadeIn. The
 * @JvmName top-level wrappers give Java callers the receiver forms' behaviour.
 */
package app.guide

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import java.util.concurrent.TimeUnit

fun <T, R> T?.letOrElse(block: (T) -> R, elseBlock: () -> R) {
    if (this != null) block(this) else elseBlock()
}

val RecyclerView.isScrolling: Boolean get() = scrollState != RecyclerView.SCROLL_STATE_IDLE

fun Boolean?.isTrue(): Boolean = this!=null && this==true

@JvmName("isTrueOf")
fun isTrue(value: Boolean?) = value.isTrue()

val View.isVisible get() = visibility == View.VISIBLE

fun runOnMainThread(todo: Runnable) {
    Handler(Looper.getMainLooper()).post(todo)
}

fun runOnMainThreadDelayed(block: Runnable, delayMillis: Long) {
    Handler(Looper.getMainLooper()).postDelayed({ block.run() }, delayMillis)
}

fun String.replaceNonNull(target: String?, replacement: String?): String {
    if (target != null && replacement != null)
        return replace(target, replacement)
    return this
}

/**
 * Every error resubscribes after delayMillis with no limit on attempts, and the error value itself
 * is ignored.
 */
fun <T : Any> Observable<T>.retryWithDelay(delayMillis: Int) = retryWhen { ob ->
    ob.flatMap { Observable.timer(delayMillis.toLong(), TimeUnit.MILLISECONDS) }
}

/**
 * count is shared by every subscription of the returned value and never resets. With maxCount 3,
 * the first two errors wait delayMillis and the third is passed on as the error.
 */
fun <T : Any> Observable<T>.retryWithCount(maxCount: Int, delayMillis: Int): Observable<T> {
    var count = 0
    return retryWhen { ob ->
        ob.flatMap { th ->
            if (++count < maxCount) Observable.timer(
                delayMillis.toLong(),
                TimeUnit.MILLISECONDS
            ) else Observable.error(th)
        }
    }
}

/**
 * Same counting as retryWithCount: maxCount 1 sends the first error straight through.
 */
fun <T : Any> Single<T>.retrySingleWithCount(maxCount: Int, delayMillis: Int): Single<T> {
    var count = 0
    // Single.retryWhen hands the handler a Flowable of errors, which is why Flowable.timer and
    // Flowable.error are used here.
    return retryWhen { ob ->
        ob.flatMap { th ->
            if (++count < maxCount) Flowable.timer(
                delayMillis.toLong(),
                TimeUnit.MILLISECONDS
            ) else Flowable.error(th)
        }
    }
}
@JvmName("setGoneOf")
fun setGone(view: View) = view.setGone()

@JvmName("setVisibleOf")
fun setVisible(view: View) = view.setVisible()

@JvmName("setVisibleIfOf")
fun setVisibleIf(view: View, flag: Boolean) = view.setVisibleIf(flag)

fun View.setGone() {
    this.visibility = View.GONE
}

fun View.setInvisible() {
    this.visibility = View.INVISIBLE
}

/**
 * Takes twice the duration in total, 600 ms with the default: fadeOut leaves the view INVISIBLE,
 * the text changes then, and fadeIn restores VISIBLE and alpha 1 before callback runs.
 */
fun TextView.setTextWithFade(text: String, duration: Long = 300, callback: (() -> Unit)? = null) {
    this.fadeOut(duration) {
        this.text = text
        this.fadeIn(duration) {
            callback?.invoke()
        }
    }
}
fun View.setVisibilityByFlag(flag: Boolean) {
    if (flag)
        setVisible()
    else
        setGone()
}

fun View.setVisible() {
    this.visibility = View.VISIBLE
}

fun View.setVisibleIf(flag: Boolean) {
    if (flag)
        this.setVisible()
    else
        this.setGone()
}

val Float.toPxFloat: Int get() {
    return DeviceInfo.dpToPxFloat(this)
}

fun Int.toPxInt(): Int {
    return DeviceInfo.dpToPx(this)
}

/**
 * elseBlock also runs when block throws. An exception from elseBlock itself still propagates.
 */
fun <T, R> T?.letOrElseSafely(block: (T) -> R, elseBlock: () -> R): R {
    return try {
        if (this != null) block(this) else elseBlock()
    } catch (ex: Exception) {
        elseBlock()
    }
}

@JvmName("letOrElseSafelyOf")
fun <T, R> letOrElseSafely(value: T?, block: (T) -> R, elseBlock: () -> R): R = value.letOrElseSafely(block, elseBlock)

@JvmName("letSafelyOf")
fun <T, R> letSafely(value: T?, block: (T) -> R): R? = value.letSafely(block)

/**
 * Exceptions from block are swallowed, so a null result can mean a null receiver, a null from
 * block, or a failure.
 */
fun <T, R> T?.letSafely(block: (T) -> R): R? {
    return try {
        if (this != null) block(this) else null
    } catch (ex: Exception) {
        null
    }
}

fun <T : Any?> MutableLiveData<T>.postValueSafely(data: T?) {
    // On the main thread the value is set synchronously so observers see it at once; elsewhere
    // postValue defers to the main thread, where rapid posts may collapse into the last value.
    if (Looper.myLooper() == Looper.getMainLooper()) value = data else postValue(data)
}

@Suppress("UNCHECKED_CAST")
@JvmName("postValueSafelyTo")
fun postValueSafely(liveData: MutableLiveData<*>, data: Any?) = (liveData as MutableLiveData<Any?>).postValueSafely(data)

fun View.fadeIn(duration: Long, callback: (() -> Unit)?) {
    // Alpha is reset to 0 first so a hidden or half-faded view always starts the animation fully
    // transparent.
    this.alpha = 0f
    this.visibility = View.VISIBLE
    this.animate()
        .alpha(1f)
        .setDuration(duration)
        .withEndAction {
            callback?.invoke()
        }
}

fun View.fadeOut(duration: Long = 300, visibility: Int = View.INVISIBLE, callback: (() -> Unit)? = null) {
    this.animate()
        .alpha(0f)
        .setDuration(duration)
        .withEndAction {
            // Visibility changes only after the fade ends, so the view keeps its layout space
            // while fading; pass View.GONE to drop it from layout.
            this.visibility = visibility
            callback?.invoke()
        }
}

fun JsonArray?.getFloat(index: Int, key: String): Float = getFloatOrNull(index, key) ?: 0f

/**
 * asFloat on a non-numeric value throws and is caught here, so {"k":"abc"} yields null and
 * getFloat returns 0f.
 */
fun JsonArray?.getFloatOrNull(index: Int, key: String): Float? = letSafely { array -> array.findAttribute(index, key)?.asFloat }

fun JsonArray?.findAttribute(index: Int, key: String): JsonElement? {
    // An index outside the array or an element that is not an object makes get or asJsonObject
    // throw; letSafely turns that into null.
    return letSafely { array ->
        if (array.isNotEmpty()) array.get(index)?.asJsonObject?.get(key) else null
    }
}

fun JsonObject.getAttributeOrNull(key: String): JsonElement? {
    // A key present with a JSON null value gives a JsonNull element, which is mapped to Kotlin
    // null here.
    return get(key)?.takeIf {
        !it.isJsonNull
    }
}

/**
 * Gives "" for a null receiver, when it is not a JSON array, or when nothing is found.
 */
@JvmName("getStringOrEmptyOf")
fun getStringOrEmpty(element: JsonElement?, index: Int, key: String) = element.getStringOrEmpty(index, key)

fun JsonElement?.getStringOrEmpty(index: Int, key: String): String {
    return if (this != null && this.isJsonArray) {
        this.asJsonArray.getStringOrNull(index, key) ?: ""
    } else {
        ""
    }
}

fun JsonArray?.getStringOrNull(index: Int, key: String): String? {
    // A JsonNull or JsonObject value makes asString throw, which is caught and returns null.
    return letSafely { array -> array.findAttribute(index, key)?.asString }
}

fun Context.getVersionName(): String {
    return packageManager.getPackageInfo(packageName, 0).versionName
}

fun JsonArray?.isNotEmpty(): Boolean {
    return this != null && this.size() > 0
}

fun Any.invokeNoArgMethod(method: String) {
    try {
        // getDeclaredMethod searches only the runtime class itself, not superclasses, and only
        // parameterless methods; isAccessible lets private methods be called.
        this::class.java.getDeclaredMethod(method).let {
            it.isAccessible = true
            it.invoke(this)
        }
    } catch (ex: Exception) {
        // Any failure, including an exception thrown by the invoked method, is logged with its
        // stack trace and not rethrown.
        Log.e(this::class.simpleName, "in invokeMethod catch method = $method e = ${ex.message} \n ${Log.getStackTraceString(ex)}")
    }
}

fun Boolean?.isFalse(): Boolean = this == false
fun <T, R> T?.ifNotNull(block: (T) -> R) {
    if (this != null) block(this)
}
