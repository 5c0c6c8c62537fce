package app.protocol;

/**
 * Told to the session when the drone greets the link (each ticket reply), ahead of the device map.
 */
public class SessionStartEvent {
}
