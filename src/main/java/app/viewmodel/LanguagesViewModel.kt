/*
 * Fetches the language list through the app's EPG repository and exposes it as LiveData. Reading
 * the languages property starts the request while no list is held. The work runs on an IO thread
 * and the result is handled on the main thread. A successful response is posted into a lazily
 * created MutableLiveData.
 */
package app.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.guide.postValueSafely
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.ErrorEvent
import com.obsatec.streaming.model.Language
import com.obsatec.streaming.model.LanguagesResponse

class LanguagesViewModel : StreamingViewModel() {

    private val languagesSource = lazy { MutableLiveData<ArrayList<Language>>() }

    private val languagesLive: MutableLiveData<ArrayList<Language>> get() = languagesSource.value


    private fun handleLanguagesResponse(
        response: LanguagesResponse?
    ) {
        Log.d(TAG, "Languages response is " + response)
        // A null or unsuccessful response is only logged; nothing is posted and no error event is
        // reported, so the list stays unset.
        if (response != null && response.success) {
            languagesLive.postValueSafely(response.languages as ArrayList<Language>)
        } else {
            Log.e(TAG, if (response != null) "Response failed" else "Response is null")
        }
    }

    private fun handleError(e: Throwable) {
        Log.e(TAG, "Error making a call: " + e)
        reportError(ErrorEvent(9000))
    }

    private fun fetchLanguages() {
        // If the app component or the repository is null, the safe-call chain stops and nothing is
        // requested or reported.
        BaseApplication.instance.appComponent
            ?.epgRepository
            ?.languages
            ?.toObservable()
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                { handleLanguagesResponse(it) },
                { handleError(it) }
            )
            ?.let { it.addTo(disposables) }
    }

    // Loads the languages on first access only.
    val languages: LiveData<ArrayList<Language>>
        get() = languagesLive.apply {
            // This checks the held value, not a request flag, so every access before a list
            // arrives, or after a failed fetch, starts another request.
            if (languagesLive.value == null) {
                fetchLanguages()
            }
        }

    companion object {

        private val TAG = LanguagesViewModel::class.simpleName
    }
}
