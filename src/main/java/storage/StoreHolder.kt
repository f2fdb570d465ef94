package storage

import android.content.Context
import com.obsatec.streaming.model.MyObjectBox
import io.objectbox.BoxStore

object StoreHolder {
    private lateinit var context: Context

    /** Opened on first use, so that the app starts without touching the database. */
    val store: BoxStore by lazy {
        MyObjectBox.builder()
            .androidContext(context.applicationContext)
            .name("vmx_db")
            .build()
    }

    fun init(context: Context) {
        this.context = context
    }
}
