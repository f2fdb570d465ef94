/*
 * Gson fills the recorded and scheduled DvrProgram lists from a reply, and each list stays empty
 * when its key is missing.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class RecordedPrograms(
    @SerializedName("recorded")
    var recordedPrograms: ArrayList<DvrProgram> = ArrayList(),

    @SerializedName("scheduled")
    var scheduledPrograms: ArrayList<DvrProgram> = ArrayList()
)
