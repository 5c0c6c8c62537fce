/*
 * Lets the user create a team or rename an existing one, depending on intent extras. The name
 * field is capped at maxNameLength characters, and a text watcher keeps teamName, the "n/10"
 * counter and the submit button's enabled state in step with each edit. On submit, a background
 * job calls AgsNet. A returned message is shown as a toast, and a null result closes the screen.
 */
package com.ixdenix.ags.view.activity.team

import android.os.Bundle
import android.text.InputFilter
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.list.ToolbarActivity
import app.log.applyDefaultColorSpan
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.ags.net.AgsNet
import app.format.showToast
import rtsp.MultiTextWatcher

class CreateTeamActivity : ToolbarActivity(LayoutIds.createTeam) {

    private val maxNameLength: Int = 10

    private var isTeamEdit: Boolean = false
    private var groupId: Long = -1L
    private lateinit var teamName: String

    private val titleView: TextView get() = findViewById(ViewIds.title)
    private val nameText: EditText get() = findViewById(ViewIds.name)
    private val countText: TextView get() = findViewById(ViewIds.count)
    private val submitButton: Button get() = findViewById(ViewIds.submit)

    /**
     * For any length of 10 or more this returns maxNameLength, so 12 gives "10". Below 10 the
     * length passes through, so 7 gives "7".
     */
    private fun formatCount(input: Int): String {
        return if (input >= 10) minOf(maxNameLength, input).toString() else input.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titleView.setText(StringIds.createTeamTitle)
        val activity = this
        // Outside edit mode the group name extra is ignored and the field starts empty. groupId
        // stays -1 when no extra is given.
        isTeamEdit = intent.getBooleanExtra("extra_is_team_edit", false)
        groupId = intent.getLongExtra("extra_group_id", -1L)
        teamName = if (isTeamEdit) intent.getStringExtra("extra_group_name") ?: "" else ""
        nameText.setText(teamName)
        // A non-empty name gets a colored counter through applyDefaultColorSpan, while an empty
        // one shows a plain "0/10". The watcher below repeats this same branch on every edit.
        countText.text = if (teamName.length > 0) {
            ("${formatCount(teamName.length)}/$maxNameLength").applyDefaultColorSpan(activity)
        } else {
            "0/$maxNameLength"
        }
        // LengthFilter stops typed or pasted text from going past maxNameLength characters, so the
        // counter cannot normally exceed 10/10.
        nameText.filters = arrayOf(InputFilter.LengthFilter(maxNameLength))
        MultiTextWatcher(nameText) { _, text ->
            teamName = text
            countText.text = if (teamName.length > 0) {
                ("${formatCount(teamName.length)}/$maxNameLength").applyDefaultColorSpan(activity)
            } else {
                "0/$maxNameLength"
            }
            // An empty name disables submit, so neither network call is made with a blank name.
            submitButton.isEnabled = teamName.length > 0
        }
        submitButton.setOnClickListener {
            launchJob {
                // A null message means success. Any other string is an error, which is shown while
                // the activity stays open for another try.
                val msg = if (!isTeamEdit) {
                    AgsNet.createGroup(teamName)
                } else {
                    AgsNet.updateGroupName(teamName, groupId)
                }
                if (msg != null) {
                    activity.showToast(msg)
                    return@launchJob
                }
                activity.finish()
            }
        }
    }
}
