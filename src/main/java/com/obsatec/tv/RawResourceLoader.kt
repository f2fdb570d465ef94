package com.obsatec.tv

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.obsatec.streaming.model.DnsExt
import com.google.gson.Gson

// Reads the DNS map from a raw JSON resource of the captured context
internal class RawResourceLoader(private val context: Context, private val resourceId: Int) :
    Function1<Context, Map<String, DnsExt>?> {

    /**
     * The context argument is ignored. The resource is read through the context given to the
     * constructor.
     */
    override fun invoke(context: Context): Map<String, DnsExt>? {
        return this.context.resources.openRawResource(
            resourceId
        ).bufferedReader().use { it.readText() }
            .let { Gson().fromJson(it, DnsMapTypeToken().type) }
    }

    /**
     * This subclass keeps the generic map type available to Gson at runtime.
     */
    private class DnsMapTypeToken : TypeToken<Map<String, DnsExt>>()
}
