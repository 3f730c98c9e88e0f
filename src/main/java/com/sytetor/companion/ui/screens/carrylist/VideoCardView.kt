package com.sytetor.companion.ui.screens.carrylist

import android.content.Context
import android.widget.FrameLayout
import android.widget.VideoView
import org.json.JSONException
import org.json.JSONObject

/** Width and height of a video's picture, as its metadata JSON gives them. */
data class MediaMetadataGeometry(val width: Int, val height: Int) {
    companion object {
        /** Reads {"width": w, "height": h}; null when the JSON is missing, malformed or not positive. */
        fun readGeometry(json: String?): MediaMetadataGeometry? {
            if (json.isNullOrBlank()) return null
            return try {
                val obj = JSONObject(json)
                val geometry = MediaMetadataGeometry(obj.getInt("width"), obj.getInt("height"))
                geometry.takeIf { it.width > 0 && it.height > 0 }
            } catch (e: JSONException) {
                null
            }
        }
    }
}

/**
 * A card's video: a VideoView that loops. With envelope placement and a known geometry the picture
 * keeps its aspect ratio, centred inside the card; otherwise it fills the card.
 */
class VideoCardView(context: Context) : FrameLayout(context) {
    private val videoView = VideoView(context)
    var geometryEnvelopePlacement = false
    var videoContentGeometry: MediaMetadataGeometry? = null

    init {
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setData(url: String?, autoplay: Boolean, muted: Boolean) {
        videoView.setOnPreparedListener { player ->
            player.isLooping = true
            if (muted) player.setVolume(0f, 0f)
            if (autoplay) player.start()
        }
        videoView.setOnErrorListener { _, _, _ -> true }
        videoView.setVideoPath(url)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val geometry = videoContentGeometry
        val width = right - left
        val height = bottom - top
        if (!geometryEnvelopePlacement || geometry == null || width == 0 || height == 0) {
            videoView.layout(0, 0, width, height)
            return
        }
        val scale = minOf(width.toFloat() / geometry.width, height.toFloat() / geometry.height)
        val w = (geometry.width * scale).toInt()
        val h = (geometry.height * scale).toInt()
        videoView.layout((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
    }
}
