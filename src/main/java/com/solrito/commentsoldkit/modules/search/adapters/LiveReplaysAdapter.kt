/*
 * Shows recorded live sales as tiles with a title and a tinted image, growing as pages are
 * appended. A tap opens LiveSaleActivity with the replay's event id and the source. Inside
 * MainActivity the launch goes through its liveSaleLauncher so the result returns there; otherwise
 * the activity is started plainly.
 */
package com.solrito.commentsoldkit.modules.search.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.databinding.ItemLiveReplayBinding
import com.solrito.commentsoldkit.entities.CSLiveReplay
import com.solrito.commentsoldkit.modules.livesale.views.activities.LiveSaleActivity
import com.solrito.commentsoldkit.modules.major.MainActivity
import com.solrito.commentsoldkit.utils.CSSettingsManager
import com.solrito.commentsoldkit.utils.CSTransitionSource

/** The carousel of recorded live sales; pages are appended with [addLiveReplays]. */
class LiveReplaysAdapter(
    private val activity: FragmentActivity,
    private val settingsManager: CSSettingsManager,
    private val source: CSTransitionSource
) : RecyclerView.Adapter<LiveReplaysAdapter.LiveReplayViewHolder>() {

    /**
     * Changed only through addLiveReplays and clear, which keep the RecyclerView notifications in
     * step with the list.
     */
    private val liveReplays = ArrayList<CSLiveReplay>()

    /** The id of the last replay shown, the cursor of the next page; 0 when there is none. */
    val lastLiveReplayID: Int
        get() = liveReplays.lastOrNull()?.eventID ?: 0

    class LiveReplayViewHolder(val binding: ItemLiveReplayBinding) : RecyclerView.ViewHolder(binding.root)

    fun addLiveReplays(replays: List<CSLiveReplay>) {
        /**
         * Only the appended range is notified: with 10 tiles shown and 5 added, positions 10 to 14
         * are inserted.
         */
        val start = liveReplays.size
        liveReplays.addAll(replays)
        notifyItemRangeInserted(start, replays.size)
    }

    fun clear() {
        // After clearing, lastLiveReplayID reads 0, so the next page starts from the beginning.
        liveReplays.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = liveReplays.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        LiveReplayViewHolder(ItemLiveReplayBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: LiveReplayViewHolder, position: Int) {
        val replay = liveReplays[position]
        holder.binding.liveReplayTitle.text = replay.title
        // The tint is reread from the config on every bind.
        holder.binding.liveReplayImage.setColorFilter(settingsManager.appConfig.colors.tintColorInt)
        holder.binding.root.setOnClickListener {
            // The source enum goes into the intent as a Serializable extra, and the plain start is
            // used when the launcher is null or the host is not MainActivity.
            val intent = Intent(activity, LiveSaleActivity::class.java)
                .putExtra("LIVE_REPLAY_ID", replay.eventID)
                .putExtra("coming_from", source)
            (activity as? MainActivity)?.liveSaleLauncher?.launch(intent) ?: activity.startActivity(intent)
        }
    }
}
