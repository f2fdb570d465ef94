package com.obsatec.streaming.model

import t4.c_2

/**
 * Nested objects default to empty instances, never null; success stays false and errorCode -1
 * unless set.
 */
data class DvrProgramsResponse(
    @field:c_2("data")
    var recordedPrograms: RecordedPrograms = RecordedPrograms(),

    @field:c_2("storage")
    var storage: DvrStorage = DvrStorage(),

    @field:c_2("success")
    var success: Boolean = false,

    @field:c_2("error_code")
    var errorCode: Int = -1
)
