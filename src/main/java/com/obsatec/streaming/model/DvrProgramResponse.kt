package com.obsatec.streaming.model

import t4.c_2

/**
 * Defaults read as a failed reply when fields are absent: success false, errorCode -1, data null.
 */
data class DvrProgramResponse(
    @field:c_2("data")
    var data: DvrProgram? = null,

    @field:c_2("success")
    var success: Boolean = false,

    @field:c_2("error_code")
    var errorCode: Int = -1,

    @field:c_2("msg")
    var msg: String = ""
)
