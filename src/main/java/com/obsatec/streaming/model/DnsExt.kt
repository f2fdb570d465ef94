package com.obsatec.streaming.model

import t4.a_2
import t4.c_2

/**
 * index is a transient JVM field, not tagged like base and alt; it defaults to 0.
 */
data class DnsExt(
    @a_2 @c_2("base") val base: String = "",
    @a_2 @c_2("alt") val altList: ArrayList<String> = ArrayList(),
    @Transient var index: Int = 0
)
