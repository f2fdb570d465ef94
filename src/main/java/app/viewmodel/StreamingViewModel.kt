/*
 * Base view model tied to BaseApplication.instance. It forwards ErrorEvents to the StreamingSdk
 * event bus and holds the shared CompositeDisposable.
 */
package app.viewmodel

import io.reactivex.disposables.CompositeDisposable
import androidx.lifecycle.AndroidViewModel
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.ErrorEvent
import com.obsatec.streaming.player.StreamingSdk

open class StreamingViewModel: AndroidViewModel(BaseApplication.instance) {

    val disposables: CompositeDisposable = CompositeDisposable()

    fun reportError(event: ErrorEvent) {
        StreamingSdk.eventBus.post(event)
    }

    override fun onCleared() {
        // This disposes every subscription that subclasses added, when the view model is cleared.
        disposables.dispose()
        super.onCleared()
    }
}
