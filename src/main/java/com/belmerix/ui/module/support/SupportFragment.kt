package com.belmerix.ui.module.support

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.belmerix.GP920Application
import com.belmerix.R

/** The support tab: the care team's conversation that was opened last. */
class SupportFragment : Fragment() {

    private var teamId = ""
    private var channelId = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.activity_plain_screen, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.textPlainTitle).setText(R.string.support_title)
        refreshConversations()
    }

    fun findCareTeam(teamId: String?, channelId: String?) {
        this.teamId = teamId.orEmpty()
        this.channelId = channelId.orEmpty()
        refreshConversations()
    }

    fun refreshConversations() {
        val body = view?.findViewById<TextView>(R.id.textPlainBody) ?: return
        if (teamId.isEmpty()) {
            body.setText(R.string.there_is_no_data)
            return
        }
        GP920Application.getDatabaseManager()
            .queryMatterMostServerInfoAndTokenAndNewestPostIdByTeamIdAndChannelId(teamId, channelId) { info ->
                body.text = getString(R.string.care_team_conversation, teamId, channelId, info?.postId.orEmpty())
            }
    }
}
