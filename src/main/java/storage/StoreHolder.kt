package storage

import android.content.Context
import com.obsatec.streaming.model.MyObjectBox
import io.objectbox.BoxStore

object StoreHolder {

    lateinit var store: BoxStore
        private set

    fun init(context: Context) {
        store = MyObjectBox.builder()
            .androidContext(context.applicationContext)
            .name("vmx_db")
            .build()
    }
}
