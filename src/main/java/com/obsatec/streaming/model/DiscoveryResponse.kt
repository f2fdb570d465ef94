package com.obsatec.streaming.model

import t4.c_2

/**
 * Unset fields read as failure: success false, errorCode -1.
 */
data class DiscoveryResponse(
    @c_2("data") var discoveryData: DiscoveryData = DiscoveryData(),
    @c_2("success") var success: Boolean = false,
    @c_2("error_code") var errorCode: Int = -1
)
