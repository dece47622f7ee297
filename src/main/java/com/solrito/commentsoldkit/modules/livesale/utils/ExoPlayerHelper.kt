/*
 * Creates the player at construction, attaches it to both views and starts a main-thread tick that
 * reports the position once a second while playing. The listener's error and state callbacks come
 * straight from the player. releasePlayer ends the tick, detaches the views and releases the
 * player; afterwards the calls that use the player do nothing, so the helper cannot be reused.
 */
package com.solrito.commentsoldkit.modules.livesale.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerControlView
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.solrito.commentsoldkit.modules.livesale.viewmodel.PlayerTime

/**
 * One player for [videoView], with [playerControlView] as its controller (shown on demand). It
 * tells [listener] about errors, state changes and, every second while playing, the position.
 */
class ExoPlayerHelper(
    context: Context,
    private val videoView: StyledPlayerView,
    private val playerControlView: StyledPlayerControlView,
    private val listener: ExoPlayerHelperListener
) {

    interface ExoPlayerHelperListener {
        fun onPlayerError()

        fun onPlayerStateChanged(playbackState: Int)

        fun onPlayerProgress(playerTime: PlayerTime?)
    }

    /**
     * Nullable so releasePlayer can drop it; the ?. calls below then become no-ops.
     */
    private var player: ExoPlayer? = ExoPlayer.Builder(context).build()
    private val handler = Handler(Looper.getMainLooper())
    private val progress = object : Runnable {
        override fun run() {
            player?.let {
                // Paused or buffering ticks report nothing but keep the loop running.
                if (it.isPlaying) listener.onPlayerProgress(PlayerTime(it.currentPosition, it.duration))
                // Inside let, so once the player is null the tick stops reposting itself.
                handler.postDelayed(this, PROGRESS_INTERVAL_MILLIS)
            }
        }
    }

    init {
        player?.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                listener.onPlayerError()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                listener.onPlayerStateChanged(playbackState)
            }
        })
        videoView.player = player
        playerControlView.player = player
        // The first report comes one second after construction.
        handler.postDelayed(progress, PROGRESS_INTERVAL_MILLIS)
    }

    val isPlaying: Boolean
        get() = player?.isPlaying == true

    fun setMediaURL(url: String, playWhenReady: Boolean) {
        player?.apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            // With false the media is prepared but waits for resumePlayer.
            this.playWhenReady = playWhenReady
        }
    }

    fun resumePlayer() {
        player?.play()
    }

    fun pausePlayer() {
        player?.pause()
    }

    /** To [position] milliseconds. */
    fun seekTo(position: Long) {
        player?.seekTo(position)
    }

    fun showController() {
        playerControlView.show()
    }

    fun releasePlayer() {
        // Removed first so no tick runs against a released player; the views are detached before
        // release so they do not keep it.
        handler.removeCallbacks(progress)
        videoView.player = null
        playerControlView.player = null
        player?.release()
        player = null
    }

    private companion object {
        const val PROGRESS_INTERVAL_MILLIS = 1000L
    }
}
