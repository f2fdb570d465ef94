/*
 * Builds a rounded card that shows a program's image with a one-line caption of channel number and
 * title over it. A thin bar along the bottom edge shows how far the current program has run.
 * bindProgram stores the program and fills the caption and image. setProgressVisible later reads
 * that stored program to size the bar, so it reflects whatever bindProgram last received. All
 * three children are created once in setup and reused on every bind.
 */
package com.obsatec.tv.views

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.guide.DeviceInfo
import app.guide.setGone
import app.guide.setVisibleIf
import com.bumptech.glide.Glide
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapeAppearanceModel
import com.obsatec.streaming.model.VmxProgramEvent
import com.obsatec.tv.kuali.R
import app.images.loadProgramImage
import util.TextColorUtils

class DetailedImage @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : androidx.cardview.widget.CardView(context, attrs, defStyle) {

    val childViews = mutableMapOf<Int, View>()

    /**
     * Last bound program. setProgressVisible uses its start and end times, and leaves the bar
     * width unchanged while it is null.
     */
    private var program: VmxProgramEvent? = null

    private val imageView: ShapeableImageView = ShapeableImageView(context)

    private val titleView: TextView = TextView(context)

    private val progressBar = View(context)

    init {
        setup(attrs)
    }

    private fun setup(attrs: AttributeSet?) {

        val imageParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        radius = 12F
        elevation = 10F

        imageView.apply {
            shapeAppearanceModel = ShapeAppearanceModel.builder()
                .setAllCorners(CornerFamily.ROUNDED, 12F)
                .build()
        }
        // Added first so it draws beneath the caption and progress bar, which stack over it in add
        // order.
        this.addView(imageView, imageParams)

        val titleParams = LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        titleView.apply {
            // The size is converted from dp to pixels and passed as COMPLEX_UNIT_PX, so the 12dp
            // caption scales with screen density.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, DeviceInfo.dpToPx(12).toFloat())
            maxLines = 1
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setBackgroundColor(Color.LTGRAY)
            alpha = .86F

            setShadowLayer(5f,-3f,3f, Color.WHITE)

            TextColorUtils.setTextColor(this, Color.DKGRAY)

            val padding = DeviceInfo.dpToPx(2)
            setPadding(padding * 3, padding, padding * 3, padding)
        }

        addView(titleView, titleParams)


        val progressParams = LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            DeviceInfo.dpToPx(2),
        )

        // With no gravity set the caption sits at the top; this bar is pinned to the bottom edge
        // instead.
        progressParams.gravity = Gravity.BOTTOM

        progressBar.apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.main))
            alpha = 0.7F
            // The bar starts hidden and appears only once setProgressVisible(true) is called.
            setGone(progressBar)
        }

        addView(progressBar, progressParams)

    }

    fun getImageView(): ShapeableImageView {
        return imageView
    }

    fun bindProgram(channelId: Int, program: VmxProgramEvent?) {
        this.program = program
        // Set before the null check so a channel with no program still shows its number, e.g. 7;
        // with a program it becomes "7, News".
        titleView.text = channelId.toString()

        if (program == null) return

        val progTitle = program.title
        val graphic = program.graphic

        titleView.text = "${channelId}, ${progTitle}"

        getImageView().loadProgramImage(graphic)
    }

    /**
     * The bar width is the elapsed share of 320dp, the same width MelteRio gives itself.
     * Example: a 60 min program 15 min in gives 0.25, so 80dp. Outside the program's time span the
     * share drops below 0 or goes above 1.
     */
    fun setProgressVisible(visible: Boolean) {
        this.program?.let {
            val length = it.endTime - it.startTime
            val elapsed = length - (it.endTime - System.currentTimeMillis())
            val percent = (elapsed.toDouble() / length).toFloat()
            // The cast holds because the bar was added with this class's LayoutParams in setup.
            val params = progressBar.layoutParams as LayoutParams
            params.width = (DeviceInfo.dpToPxFloat(320f) * percent).toInt()
            progressBar.layoutParams = params
        }

        setVisibleIf(progressBar, visible)
    }

}
