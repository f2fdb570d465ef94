package cache

/**
 * Per-channel state kept between channel loads; ChannelManager clears it whenever a new channel list arrives.
 * Nothing in the app stores into it yet, so clearing has nothing to drop.
 */
object ChannelCache {
    private val entries = HashMap<Long, Any>()

    fun clear() = entries.clear()
}
