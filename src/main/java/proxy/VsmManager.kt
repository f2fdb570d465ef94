package proxy

import android.content.Context
import com.obsatec.streaming.vsm.VsmImpl
import com.obsatec.streaming.vsm.VsmMessageHandler
import java.io.File

/**
 * Receives a multicast (VSP) stream through the device's VSM library. The library is loaded on the first
 * [start], so that a device without it only fails the multicast sources.
 */
class VsmManager(private val messageHandler: VsmMessageHandler, private val context: Context) {
    private var vsm = 0L

    fun start(uri: String, streamCategory: Int) {
        if (vsm == 0L) vsm = VsmImpl.newVsm(messageHandler, File(context.filesDir, "vsm").path)
        check(VsmImpl.start(vsm, uri, streamCategory)) { "VSM could not start $uri" }
    }

    fun read(buffer: ByteArray, offset: Int, length: Int): Int = VsmImpl.readTS(vsm, buffer, offset, length)

    fun stop() {
        if (vsm != 0L) VsmImpl.stop(vsm)
    }

    fun release() {
        if (vsm != 0L) VsmImpl.freeVsm(vsm)
        vsm = 0L
    }
}
