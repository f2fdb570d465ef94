/*
 * Gson target for a record's data, where id stays null when the key is absent.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class RecordData (

    @SerializedName("id")
    var id: String? = null

)
