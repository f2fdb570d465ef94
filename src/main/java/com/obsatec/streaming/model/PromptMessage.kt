/*
 * Holds a prompt's title, message and two choice labels, which default to No and Yes.
 */
package com.obsatec.streaming.model

data class PromptMessage(
    val title: String,
    val message: String,
    val negativeChoice: String = "No",
    val positiveChoice: String = "Yes"
)
