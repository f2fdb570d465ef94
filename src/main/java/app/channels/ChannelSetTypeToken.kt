/*
 * Gives Gson the full generic type HashSet<PreferredChannel>, so stored JSON deserializes into
 * that set.
 */
package app.channels

import com.google.gson.reflect.TypeToken
import com.obsatec.streaming.model.PreferredChannel
import java.util.HashSet

class ChannelSetTypeToken: TypeToken<HashSet<PreferredChannel>>()
