package com.obsatec.streaming.model

import t4.a_2
import t4.c_2

/**
 * Unset fields read as success false, errorCode -1 and an empty message; key and channelId stay
 * null.
 */
data class PlayContinueResponse(
    @field:a_2
    @field:c_2("success")
    var success: Boolean = false,

    @field:a_2
    @field:c_2("key")
    var key: String? = null,

    @field:a_2
    @field:c_2("channel_id")
    var channelId: Int? = null,

    @field:c_2("error_code")
    var errorCode: Int = -1,

    @field:c_2("msg")
    var message: String = ""
)
