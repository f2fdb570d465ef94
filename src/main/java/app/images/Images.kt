package app.images

import android.widget.ImageView
import com.bumptech.glide.Glide

/** Shows a channel's logo from [url], whole, in this view. */
fun ImageView.loadChannelLogo(url: String?) {
    Glide.with(this).load(url).fitCenter().into(this)
}

/** Shows a programme's image from [url], filling this view. */
fun ImageView.loadProgramImage(url: String?) {
    Glide.with(this).load(url).centerCrop().into(this)
}
