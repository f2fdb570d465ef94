package n5

/**
 * What DVR playback reports as it goes.
 */
sealed class DvrRecording {
    /** The recording [recordingId] has played up to [position] ms. */
    data class Item(val recordingId: String, val position: Long) : DvrRecording()
}
