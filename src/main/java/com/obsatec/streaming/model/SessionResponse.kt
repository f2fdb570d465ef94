/*
 * Gson model of a session reply.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * When built in code, any field left out defaults to a failed reply with no account or DNS
 * entries.
 */
data class SessionResponse(
    @SerializedName("success")
    @Expose
    val success: Boolean = false,
    @SerializedName("error_code")
    var errorCode: Int = -1,
    @SerializedName("msg")
    var message: String = "",
    @SerializedName("account")
    @Expose
    val account: Account? = null,
    @SerializedName("dns_ext")
    @Expose
    val dnsExt: ArrayList<DnsExt>? = null


) {
}
