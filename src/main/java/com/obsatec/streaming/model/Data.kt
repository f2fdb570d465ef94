/*
 * Holds EpgPage objects keyed by Long, together with a timeToDisplay value; pages starts empty.
 */
package com.obsatec.streaming.model

data class Data(
  var timeToDisplay: Long = 7200000L,
  var pages: Map<Long,
      EpgPage> = emptyMap()
)
