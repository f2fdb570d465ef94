/*
 * Maps a Gson-parsed reply listing recorded programs, DVR storage figures, a success flag and an
 * error code.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class DvrProgramsResponse(
    @field:SerializedName("data")
    var recordedPrograms: RecordedPrograms = RecordedPrograms(),

    @field:SerializedName("storage")
    var storage: DvrStorage = DvrStorage(),

    @field:SerializedName("success")
    var success: Boolean = false,

    @field:SerializedName("error_code")
    var errorCode: Int = -1
)
