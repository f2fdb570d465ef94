package com.obsatec.streaming.model

import app.guide.letSafely
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

fun String.toDvrProgram(): DvrProgram? {
    // The lambda parses the receiver string itself, not its argument
    return letSafely(this, { _ ->
        val gson = Gson()
        // An anonymous TypeToken subclass captures the target type for Gson to deserialize into.
        val type = object : TypeToken<DvrProgram>() {}.type
        gson.fromJson(this, type) as DvrProgram
    })
}
