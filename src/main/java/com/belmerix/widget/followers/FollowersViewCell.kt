/*
 * Builds the avatar and name views in code and redraws them from a FollowersCell on each
 * setViewCell call. The shown cell is kept in a field so the click listener can report it. A
 * follower's picture comes from the Avatars source, with a drawable used when none is found.
 */
package com.belmerix.widget.followers

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.belmerix.R
import com.belmerix.gp920beta.utilities.Avatars

/**
 * One slot of the followers grid: an avatar above a name. A click hands the shown cell to the
 * listener.
 */
class FollowersViewCell(context: Context) : LinearLayout(context) {

    private val imageAvatar = AppCompatImageView(context)
    private val textName = AppCompatTextView(context)
    /**
     * Avatars must be set before setViewCell for a follower's picture to show; setting them later
     * does not redraw the current cell.
     */
    private var avatars: Avatars? = null
    private var listener: ((FollowersCell?) -> Unit)? = null
    private var cell: FollowersCell = FollowersCell.Standby

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // Converts 56 dp to pixels; for example, a density of 2 gives 112 px.
        val size = (AVATAR_SIZE_DP * resources.displayMetrics.density).toInt()
        addView(imageAvatar, LayoutParams(size, size))
        textName.gravity = Gravity.CENTER
        textName.maxLines = 1
        textName.ellipsize = TextUtils.TruncateAt.END
        // A name may be up to 1.5 times the avatar width before it is cut with an ellipsis, which
        // is 168 px at density 2.
        textName.maxWidth = size * 3 / 2
        addView(textName, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // The field is read at click time, so the listener gets whichever cell was set last.
        setOnClickListener { listener?.invoke(cell) }
        // Starts as Standby so a fresh view shows the placeholder icon and no name.
        setViewCell(FollowersCell.Standby)
    }

    fun setAvatars(avatars: Avatars) {
        this.avatars = avatars
    }

    fun setListener(listener: (FollowersCell?) -> Unit) {
        this.listener = listener
    }

    fun setViewCell(cell: FollowersCell) {
        this.cell = cell
        when (cell) {
            is FollowersCell.Followers -> {
                val avatar = avatars?.getAvatar(cell.id)
                if (avatar != null) {
                    imageAvatar.setImageBitmap(avatar)
                } else {
                    imageAvatar.setImageResource(R.drawable.ic_follower_avatar)
                }
                textName.text = cell.name
            }
            is FollowersCell.Inviting -> {
                imageAvatar.setImageResource(R.drawable.ic_follower_inviting)
                textName.setText(R.string.follower_inviting)
            }
            FollowersCell.Standby -> {
                imageAvatar.setImageResource(R.drawable.ic_follower_standby)
                textName.text = ""
            }
        }
    }

    private companion object {
        const val AVATAR_SIZE_DP = 56
    }
}
