package app.ags.net

import com.ixdenix.ags.model.FlyHistoryLocusWarper

/**
 * The droneId and both times go to the server query unchanged.
 */
internal suspend fun getSortieTrackLocusCoroutine(droneId: String, sortieId: Long, startTime: Long): FlyHistoryLocusWarper =
    AgsNet.service.getSortieTracks(droneId, sortieId, startTime)
