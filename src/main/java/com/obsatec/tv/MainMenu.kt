/*
 * Builds the player menu from the player_menu layout and turns remote-control keys on its buttons
 * into playback, number-pad and activity actions. Most buttons share one key listener that acts on
 * key release: MENU swaps the menu for the guide, center runs the focused button's action, and
 * digits open the channel number pad. The time bar has its own listener, which enlarges the seek
 * step while left or right is held and restores it on release. The host context must be
 * MainActivity, since both listeners cast to it on every key event.
 */
package com.obsatec.tv

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.leanback.widget.HorizontalGridView
import app.dvr.NumberPadDialog
import app.guide.isTrue
import app.guide.isVisible
import app.guide.setGone
import app.guide.setInvisible
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerControlView
import com.obsatec.streaming.player.StreamingSdk
import com.obsatec.tv.activities.MainActivity
import com.obsatec.tv.activities.SettingsActivity
import com.obsatec.tv.kuali.R

class MainMenu(
    context: Context, attrs: AttributeSet?,
    defStyleAttr: Int,
) : ConstraintLayout(context, attrs, defStyleAttr), NumberPadDialog.NumberPadListener {
    companion object {
        private val TAG: String = MainMenu::class.simpleName.toString()
    }

    /**
     * Key count passed to the time bar while left or right is held; starts at 300, drops by 5 per
     * key-down event to a floor of 50, and returns to 300 on release.
     */
    private var keyIncrement: Int

    private val keyListener: View.OnKeyListener =
        View.OnKeyListener { view, keycode, event ->
            var handled: Boolean
            val mainActivity = this.context as MainActivity
            mainActivity.resetMenuAlpha()
            // Only key release triggers an action; key-down events return false and are left to
            // the default handling.
            if (event.action == KeyEvent.ACTION_UP) {
                handled = true
                // Handle key events
                when (keycode) {
                    KeyEvent.KEYCODE_MENU -> {
                        hideMenu()
                        (this.context as MainActivity).setGuideVisibility(View.VISIBLE)
                    }

                    KeyEvent.KEYCODE_DPAD_CENTER -> {
                        onButtonClicked(view)
                    }

                    KeyEvent.KEYCODE_0,
                    KeyEvent.KEYCODE_1,
                    KeyEvent.KEYCODE_2,
                    KeyEvent.KEYCODE_3,
                    KeyEvent.KEYCODE_4,
                    KeyEvent.KEYCODE_5,
                    KeyEvent.KEYCODE_6,
                    KeyEvent.KEYCODE_7,
                    KeyEvent.KEYCODE_8,
                    KeyEvent.KEYCODE_9,
                        -> {
                        // Key codes 0 to 9 are consecutive, so for example KEYCODE_7 (14) minus
                        // KEYCODE_0 (7) gives the digit 7 to prefill the number pad.
                        showNumberDialog(keycode - KeyEvent.KEYCODE_0)
                    }

                    else -> {
                        handled = false
                    }
                }
            } else {
                handled = false
            }
            handled
        }

    init {
        keyIncrement = 300
        initView(context)
    }

    private fun hideMenu() {
        // Only acts when the menu is VISIBLE, so a menu that is already hidden or gone keeps its
        // state.
        if (visibility == View.VISIBLE)
            setInvisible()
    }

    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        0
    )

    private fun initView(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.player_menu, this, true)

        attachKeyListeners()
        // Same starting count as keyIncrement, so the first seek step matches the value restored
        // on key release.
        findViewById<DefaultTimeBar>(R.id.exo_progress).setKeyCountIncrement(300)
        findViewById<DefaultTimeBar>(R.id.exo_progress).setOnFocusChangeListener { view, hasFocus ->
            setProgressColor(if (hasFocus) R.color.main else R.color.white)
        }
        val playerControl = findViewById<PlayerControlView>(R.id.mPlayerControlView)
        // Forwards progress ticks to the activity only while playback is set to play and the menu
        // is shown; a null player state counts as not playing.
        playerControl.setProgressUpdateListener { _, _ ->
            if (StreamingSdk.playerState?.playWhenReady == true && isVisible) {
                (context as MainActivity).onMenuProgressUpdate()
            }
        }

        // When this resource flag is true, both the DVR and record buttons are removed from the
        // layout.
        if (context.resources.getBoolean(R.bool.dvr_disabled)) {
            findViewById<TextView>(R.id.mDvr).setGone()
            findViewById<TextView>(R.id.exoplayer_menu_record).setGone()
        }
    }

    private fun attachKeyListeners() {
        setOnKeyListener(keyListener)
        findViewById<ImageView>(R.id.exoplayer_play_button_image_view).setOnKeyListener(keyListener)
        findViewById<HorizontalGridView>(R.id.mRecentChannelsRecycler).setOnKeyListener(keyListener)
        findViewById<TextView>(R.id.show_info_btn).setOnKeyListener(keyListener)
        findViewById<TextView>(R.id.mDvr).setOnKeyListener(keyListener)
        findViewById<ImageView>(R.id.favorite_btn).setOnKeyListener(keyListener)
        findViewById<TextView>(R.id.inc_channel_number).setOnKeyListener(keyListener)
        findViewById<TextView>(R.id.channel_guide).setOnKeyListener(keyListener)
        findViewById<ImageView>(R.id.settings_btn).setOnKeyListener(keyListener)
        findViewById<TextView>(R.id.exoplayer_menu_record).setOnKeyListener(keyListener)
        // The time bar gets its own listener instead of the shared one, so center and digit keys
        // are not acted on there and MENU, on both down and up, is passed to the activity.
        findViewById<DefaultTimeBar>(R.id.exo_progress).setOnKeyListener { _, keyCode, event ->
            handleKeyEvent(event, keyCode)
        }
    }

    private fun setProgressColor(@ColorRes colorId: Int) {
        context?.let {
            val color = ContextCompat.getColor(it, colorId)
            findViewById<DefaultTimeBar>(R.id.exo_progress).setPlayedColor(color)
        }
    }

    private fun onButtonClicked(v: View) {

        // Each branch compares against an id looked up in this layout; a view with any other id
        // does nothing.
        when (v.id) {
            findViewById<ImageView>(R.id.exoplayer_play_button_image_view).id -> {
                if (StreamingSdk.playerState?.playWhenReady.isTrue()) {
                    StreamingSdk.pause()
                } else {
                    StreamingSdk.resume()
                }
            }

            findViewById<TextView>(R.id.show_info_btn).id -> {
                (context as MainActivity).showProgramInfo()
            }

            findViewById<TextView>(R.id.mDvr).id -> {
                (context as MainActivity).startDvrActivity()
            }

            findViewById<ImageView>(R.id.favorite_btn).id -> {
                (context as MainActivity).toggleFavorite()
            }

            findViewById<TextView>(R.id.inc_channel_number).id -> {
                (context as MainActivity).pauseShowMenu()
                // The menu is paused first, then the pad opens with no prefilled digit.
                showNumberDialog(null)
            }

            findViewById<TextView>(R.id.channel_guide).id -> {
                hideMenu()
                (context as MainActivity).setGuideVisibility(View.VISIBLE)
            }

            findViewById<ImageView>(R.id.settings_btn).id -> {
                hideMenu()
                (context as MainActivity).startActivityForResult(
                    Intent(
                        context,
                        SettingsActivity::class.java
                    ), 34567
                )
            }

            findViewById<TextView>(R.id.exoplayer_menu_record).id -> {
                (context as MainActivity).scheduleCurrentRecording()
            }
        }
    }

    fun showNumberDialog(number: Int?) {
        val manager = (context as MainActivity).supportFragmentManager
        // The tag lookup keeps one pad open at a time; a digit pressed while it is open opens
        // nothing new.
        if (manager.findFragmentByTag(NumberPadDialog.logTag) == null) {
            NumberPadDialog.newInstance(this, number)
                .show(manager, NumberPadDialog.logTag)
        }
    }

    // Holding left/right seeks in growing steps by lowering the time bar's key count increment
    private fun handleKeyEvent(event: KeyEvent, key: Int): Boolean {
        val mainActivity = context as MainActivity
        mainActivity.resetMenuAlpha()
        if (key == KeyEvent.KEYCODE_MENU) {
            return mainActivity.handleKey(key, event)
        } else {
            if (event.action == KeyEvent.ACTION_DOWN &&
                (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)
            ) {
                // The count is set before returning false, so the time bar's own key handling then
                // seeks with it. DefaultTimeBar splits the duration into that many steps: for a
                // one-hour stream the first step is 3600/300 = 12 seconds, and after 50 repeats
                // the count reaches 50, giving 72 seconds.
                findViewById<DefaultTimeBar>(R.id.exo_progress)
                    .setKeyCountIncrement(keyIncrement)
                if (keyIncrement > 50)
                    keyIncrement -= 5
            } else if (event.action == KeyEvent.ACTION_UP) {
                // Any key release on the time bar, not only left or right, restores the starting
                // count.
                keyIncrement = 300
                findViewById<DefaultTimeBar>(R.id.exo_progress)
                    .setKeyCountIncrement(300)
            }
            return false
        }
    }

    override fun onNumberEntered(channel: Int?) {
        // A null result tunes nothing.
        channel?.let {
            (context as MainActivity).tuneToChannelNumber(it)
        }
    }
}
