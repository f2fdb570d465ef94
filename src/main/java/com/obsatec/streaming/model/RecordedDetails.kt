/*
 * Immutable type, title and description of a recording, with no Gson annotations.
 */
package com.obsatec.streaming.model

data class RecordedDetails (
    val type: String,
    val title: String,
    val description: String
)
