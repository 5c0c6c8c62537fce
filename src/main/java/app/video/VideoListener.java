package app.video;

/**
 * Listener a video view can be given for its playback events.
 */
public interface VideoListener {
}
