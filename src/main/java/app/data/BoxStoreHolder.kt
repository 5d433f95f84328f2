/*
 * Holds one app-wide ObjectBox store named vmx_db; open must run before store is read, or the
 * lateinit access throws.
 */
package app.data

import android.content.Context
import com.obsatec.streaming.model.MyObjectBox
import io.objectbox.BoxStore

object BoxStoreHolder {
    lateinit var store: BoxStore
        private set

    fun open(context: Context) {
        store = MyObjectBox.builder()
            .androidContext(context.applicationContext)
            .name("vmx_db")
            .build()
    }
}
