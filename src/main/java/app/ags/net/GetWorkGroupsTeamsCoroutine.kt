package app.ags.net

import com.ixdenix.ags.model.Group
import app.farm.PlanStore

/** Returns the work groups from the local store. */
internal fun getWorkGroupsTeamsCoroutine(): List<Group> =
    PlanStore.getGroupTeams()
