/*
 * Dagger module exposing the constructor's Context for injection, without any scope.
 */
package app.network

import android.content.Context
import dagger.Module
import dagger.Provides

@Module
class AppContextHolder(private val context: Context) {
    @Provides
    fun context(): Context = context
}
