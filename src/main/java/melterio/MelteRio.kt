/*
 * Shows a vertical, wrapping channel carousel in a focusable popup, with the selected channel
 * centered at full size and three neighbours above and three below, smaller with distance.
 * setChannels stores the list and start index, showAt binds all seven DetailedImage slots and
 * slides the popup in, and remote keys then step the selection, tune, or slide it out. Each step
 * retags and animates every image, and the image leaving one end jumps to the other end, rebound
 * three channels past the new selection, so currentIndex and the tags must stay in step.
 */
package melterio

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.PopupWindow
import app.guide.DeviceInfo
import app.guide.Logger
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.tv.PlayerApplication
import com.obsatec.tv.activities.MainActivity
import com.obsatec.tv.kuali.R
import com.obsatec.tv.views.DetailedImage

class MelteRio constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    val viewCache = mutableMapOf<Int, View>()

    private var popupWindow: PopupWindow? = null

    /**
     * Shared by every method here; currentIndex is the channel shown in slot 0.
     */
    private var channels: ArrayList<VmxChannel>? = null
    private var currentIndex = 0


    // Timestamps of the last handled moves, used to throttle repeated key presses
    private var lastDownTime = 0L
    private var lastUpTime = 0L
    private val throttleMillis = 400L

    // Each image's tag under this key holds its slot relative to the center (-3..3)
    private val tagKey = R.id.mRoot

    /**
     * Vertical distances of the slots one, two and three steps from center (165, 275 and 350dp);
     * the upper values are negative so those slots sit above center.
     */
    private val nearOffset = DeviceInfo.dpToPxFloat(165f).toFloat()
    private val upperNearOffset = nearOffset * -1f
    private val farOffset = DeviceInfo.dpToPxFloat(275f).toFloat()
    private val upperFarOffset = farOffset * -1f
    private val farthestOffset = DeviceInfo.dpToPxFloat(350f).toFloat()
    private val upperFarthestOffset = farthestOffset * -1f

    /**
     * Side the popup was shown on, saved by showAt so slideOutAndDismiss leaves toward the same
     * side.
     */
    private var gravity = Gravity.START

    /**
     * Checks the cache first, then searches the view tree; only found views are cached, so a
     * missing id is searched again on every call.
     */
    fun findCachedView(id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id)?.also {
            viewCache[id] = it
        }
    }

    init {
        initView(attrs)
    }

    /**
     * Moves every image one slot. shiftingUp sends each one downward (top toward center, center
     * toward bottom), matching currentIndex having just increased. Every child is cast to
     * DetailedImage, and all progress bars are hidden first so only the image arriving at slot 0
     * shows one.
     */
    private fun shiftImages(shiftingUp: Boolean) {
        val total = this.childCount

        for (i in 0 until total) {
            var targetView = getChildAt(i) as DetailedImage

            targetView.setProgressVisible(false)

            var shouldAnimate = true
            var yTarget = 0f
            var scale = 1f

            // Images whose tag is outside -3..3, e.g. before bindImages has tagged them, fall into
            // else and are left in place.
            when (targetView.getTag(tagKey)) {
                0 -> {
                    if (shiftingUp) {
                        targetView.setTag(tagKey, 1)
                        yTarget = nearOffset
                        scale = 0.7f
                    } else {
                        targetView.setTag(tagKey, -1)
                        yTarget = upperNearOffset
                        scale = 0.7f
                    }
                }

                -1 -> {
                    if (shiftingUp) {
                        targetView.setTag(tagKey, 0)
                        // yTarget 0 and scale 1 keep their defaults, so this image animates to
                        // full size at center.
                        targetView.setProgressVisible(true)
                    } else {
                        targetView.setTag(tagKey, -2)
                        yTarget = upperFarOffset
                        scale = 0.4f
                    }
                }

                -2 -> {
                    if (shiftingUp) {
                        targetView.setTag(tagKey, -1)
                        yTarget = upperNearOffset
                        scale = 0.7f
                    } else {
                        targetView.setTag(tagKey, -3)
                        yTarget = upperFarthestOffset
                        scale = 0.4f
                    }
                }

                -3 -> {
                    if (shiftingUp) {
                        targetView.setTag(tagKey, -2)
                        yTarget = upperFarOffset
                        scale = 0.4f
                    } else {
                        // The topmost image wraps to the bottom slot by jumping there without
                        // animation, so it keeps its current scale; the yTarget and scale set here
                        // go unused.
                        yTarget = farthestOffset
                        scale = 0f
                        targetView.translationY = farthestOffset
                        shouldAnimate = false
                        targetView.setTag(tagKey, 3)

                        // currentIndex was already decremented, so with index 5 becoming 4 this
                        // image shows channel index 1, before wrapIndex.
                        val idx = currentIndex - 3
                        bindItem(targetView, idx)

                    }
                }

                1 -> {
                    if (shiftingUp) {
                        targetView.setTag(tagKey, 2)
                        yTarget = farOffset
                        scale = 0.4f
                    } else {
                        targetView.setTag(tagKey, 0)

                        // were centered
                        targetView.setProgressVisible(true)
                    }
                }

                2 -> {
                    if (shiftingUp) {
                        targetView.setTag(tagKey, 3)
                        yTarget = farthestOffset
                        scale = 0.4f
                    } else {
                        targetView.setTag(tagKey, 1)
                        yTarget = nearOffset
                        scale = 0.7f
                    }
                }

                3 -> {

                    if (shiftingUp) {
                        yTarget = upperFarthestOffset
                        scale = 0F
                        targetView.translationY = upperFarthestOffset
                        shouldAnimate = false
                        targetView.setTag(tagKey, -3)

                        // Mirror of the -3 case: after an increment to 6 this image, now topmost,
                        // shows index 9, wrapped in bindItem.
                        val idx = currentIndex + 3
                        bindItem(targetView, idx)

                    } else {
                        yTarget = farOffset
                        scale = 0.4f
                        targetView.setTag(tagKey, 2)
                    }

                }

                else -> {
                    scale = 0f
                    shouldAnimate = false
                }
            }

            // Only moved images animate, using the ViewPropertyAnimator default duration.
            if (shouldAnimate) {
                targetView.animate().translationY(yTarget).scaleX(scale).scaleY(scale)
                    .setInterpolator(AccelerateDecelerateInterpolator()).start()
            }
        }
    }

    private fun slideOutAndDismiss() {
        // Slides 400dp off toward the side it was shown on and dismisses only after that animation
        // ends.
        val targetX = if (gravity == Gravity.END) 400f else -400f
        animate().translationX(DeviceInfo.dpToPxFloat(targetX).toFloat())
            .setInterpolator(AccelerateDecelerateInterpolator()).withEndAction {
                popupWindow?.dismiss()
            }.start()
    }

    /**
     * Wraps by at most one list length, so only inputs from -len up to 2*len-1 come out in range.
     * For size 5, -2 gives 3 and 7 gives 2, but for size 2, -3 gives -1, which bindItem then logs.
     * A null list returns idx unchanged.
     */
    private fun wrapIndex(idx: Int): Int {
        channels ?: return idx
        val len = channels!!.size
        var wrappedIndex = idx
        if (wrappedIndex < 0) {
            wrappedIndex += len
        } else if (wrappedIndex >= len) {
            wrappedIndex -= len
        }
        return wrappedIndex
    }

    private fun initView(attrs: AttributeSet?) {
        inflate(context, R.layout.channel_flip, this)

        // Fixes the carousel at 320dp wide on the END side, matching the full-length progress bar
        // in DetailedImage.
        this.layoutParams = LayoutParams(DeviceInfo.dpToPxFloat(320f), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END)

        // The popup wraps this view and is focusable, so it takes key focus while shown.
        popupWindow = PopupWindow(this, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, true)

        popupWindow?.apply {
            contentView?.isFocusableInTouchMode = true
            isOutsideTouchable = true
            isFocusable = true
        }

    }

    private fun showNextChannel() {
        val nowT = System.currentTimeMillis()
        // Up and down keep separate timestamps, so only repeats in the same direction within 400ms
        // are dropped.
        if (nowT - lastUpTime < throttleMillis) return

        lastUpTime = System.currentTimeMillis()

        currentIndex++

        val total = channels?.size ?: 0

        // With a null or empty list total is 0, so the index always resets to 0.
        if (currentIndex >= total) {
            currentIndex = 0
        }

        shiftImages(true)
    }

    private fun showPreviousChannel() {
        val nowT = System.currentTimeMillis()
        if (nowT - lastDownTime < throttleMillis) return

        lastDownTime = System.currentTimeMillis()

        currentIndex--

        if (currentIndex < 0) {
            // A null or empty list sets currentIndex to -1, which the range check in tuneToCurrent
            // rejects.
            currentIndex = (channels?.size ?: 0) - 1
        }

        shiftImages(false)
    }

    private fun tuneToCurrent() {
        val channelList = channels ?: return

        if (!(currentIndex >= 0 && currentIndex < channelList.size)) return

        val channel = channelList[currentIndex]
        // Requires the popup's context to be a MainActivity; a channel without a number is not
        // tuned, and the popup stays open either way.
        channel.number?.toInt()?.let {
            (context as MainActivity).tuneToChannelNumber(it)
        }
    }

    private fun bindImages() {

        // Sets every slot's tag, position and scale directly and binds its channel, with higher
        // indices above center and lower ones below. For example, currentIndex 4 puts 5, 6, 7
        // above and 3, 2, 1 below.
        var targetId = R.id.mCenterImage
        var targetView: DetailedImage = findCachedView(targetId) as DetailedImage
        targetView.setTag(tagKey, 0)
        setImageTransform(targetView, 0f, 1f)
        bindItem(targetView, currentIndex)
        targetView.setProgressVisible(true)


        var idx = currentIndex

        targetId = R.id.mTopImage
        targetView = findCachedView(targetId) as DetailedImage
        targetView.setTag(tagKey, -1)
        setImageTransform(targetView, upperNearOffset, 0.7f)
        bindItem(targetView, idx + 1)


        targetId = R.id.mBottomImage
        targetView = findCachedView(targetId) as DetailedImage
        targetView.setTag(tagKey, 1)
        setImageTransform(targetView, nearOffset, 0.7f)
        bindItem(targetView, idx - 1)


        targetId = R.id.mTop2Image
        targetView = findCachedView(targetId) as DetailedImage
        targetView.setTag(tagKey, -2)
        setImageTransform(targetView, upperFarOffset, 0.4f)
        bindItem(targetView, idx + 2)


        targetId = R.id.mBottom2Image
        targetView = findCachedView(targetId) as DetailedImage
        targetView.setTag(tagKey, 2)
        setImageTransform(targetView, farOffset, 0.4f)
        bindItem(targetView, idx - 2)


        targetId = R.id.mTop3Image
        targetView = findCachedView(targetId) as DetailedImage
        targetView.setTag(tagKey, -3)
        setImageTransform(targetView, upperFarthestOffset, 0.4f)
        bindItem(targetView, idx + 3)


        targetId = R.id.mBottom3Image
        targetView = findCachedView(targetId) as DetailedImage
        targetView.setTag(tagKey, 3)
        setImageTransform(targetView, farthestOffset, 0.4f)
        bindItem(targetView, idx - 3)
    }

    /**
     * Applies position and scale immediately, with no animation; a null view is ignored.
     */
    private fun setImageTransform(targetView: DetailedImage?, yTrans: Float, scale: Float) {
        targetView?.apply {
            this.translationY = yTrans
        }
        targetView?.apply {
            this.scaleX = scale
        }
        targetView?.apply {
            this.scaleY = scale
        }
    }


    private fun bindItem(targetImage: DetailedImage, unwrappedIndex: Int) {
        val index = wrapIndex(unwrappedIndex)
        val channelList = channels

        if (channelList == null) {
            // We cannot do anything
            return
        }

        if ((index >= 0 && index < channelList.size)) {
            val channel = channelList[index]
            // The guide is queried for the event airing right now; a null result still shows the
            // channel number.
            val program = PlayerApplication.instance.guideRepository
                .findEvent(channel.id, System.currentTimeMillis())
            // A channel without a number is shown as 0.
            targetImage.bindProgram(channel.number?.toInt() ?: 0, program)
        } else {
            Logger.debug(
                "In ChannelsFlip/setItem Bad state wrappedIndex = ${index} size = ${channelList.size}"
            )
        }
    }

    /**
     * Only stores the values; nothing is rebound until showAt calls bindImages, and initialIndex
     * is not range-checked here.
     */
    fun setChannels(channels: ArrayList<VmxChannel>?, initialIndex: Int) {
        this.channels = channels
        this.currentIndex = initialIndex
    }

    fun showAt(
        itemView: View, gravity: Int, x: Int, y: Int
    ) {
        // Rebinds from the current list and index on each show, so values passed to setChannels
        // appear here.
        bindImages()

        // Save this until dismissed
        this.gravity = gravity

        this.popupWindow?.showAtLocation(itemView, gravity, x, y)

        // Starts 400dp off toward the shown side, then slides in to rest after a 200ms delay.
        val targetX = if (this.gravity == Gravity.END) 400f else -400f
        this.translationX = DeviceInfo.dpToPxFloat(targetX).toFloat()

        animate().translationX(0f).setStartDelay(200L).setInterpolator(AccelerateDecelerateInterpolator())
            .start();
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Only key releases are handled, so held-key repeats do nothing here. The event still goes
        // on to super, except BACK, which is consumed so the popup waits for its slide-out.
        if (event.action == KeyEvent.ACTION_UP) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> { slideOutAndDismiss(); return true }
                KeyEvent.KEYCODE_CHANNEL_DOWN -> showPreviousChannel()
                KeyEvent.KEYCODE_CHANNEL_UP -> showNextChannel()
                // DPAD_UP acts like CHANNEL_UP and DPAD_DOWN like CHANNEL_DOWN; center tunes
                // without dismissing the popup.
                KeyEvent.KEYCODE_DPAD_UP -> showNextChannel()
                KeyEvent.KEYCODE_DPAD_CENTER -> tuneToCurrent()
                KeyEvent.KEYCODE_DPAD_DOWN -> showPreviousChannel()
                KeyEvent.KEYCODE_DPAD_LEFT -> slideOutAndDismiss()
                KeyEvent.KEYCODE_DPAD_RIGHT -> slideOutAndDismiss()
            }
        }

        return super.onKeyPreIme(keyCode, event)
    }


}
