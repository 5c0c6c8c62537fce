/*
 * Fetches track briefs with the ids joined by commas, so [3, 7] is sent as "3,7".
 */
package app.ags.net

import com.ixdenix.ags.model.TrackBrief

suspend fun getTrackBriefCoroutine(tracks: List<Long>): List<TrackBrief> =
    AgsNet.service.getDroneTracks(tracks.joinToString(","))
