package app.viewmodel

import androidx.lifecycle.AndroidViewModel
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.ErrorEvent
import com.obsatec.streaming.player.StreamingSdk
import y6.a_2

/**
 * Takes the application from BaseApplication.instance, so subclasses need no constructor
 * arguments.
 */
open class StreamingViewModel: AndroidViewModel(BaseApplication.instance) {

    val disposables: a_2 = a_2()

    fun reportError(event: ErrorEvent) {
        StreamingSdk.eventBus.post(event)
    }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }
}
