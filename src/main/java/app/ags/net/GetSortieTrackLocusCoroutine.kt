package app.ags.net

import com.ixdenix.ags.model.FlyHistoryLocusWarper

/**
 * The pilotName and both times go to the server query unchanged.
 */
internal suspend fun getSortieTrackLocusCoroutine(pilotName: String, startTime: Long, updateTime: Long): FlyHistoryLocusWarper =
    AgsNet.service.getSortieTracks(pilotName, startTime, updateTime)
