package com.obsatec.tv

import android.media.MediaDrm
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The device's Widevine, which Robolectric lacks: it reports its security level as a device would. */
@Implements(MediaDrm::class)
class WidevineDevice {
    @Implementation
    fun getPropertyString(propertyName: String): String = if (propertyName == "securityLevel") "L3" else ""
}
