package app.auth;

/**
 * Text shown when the video link refuses the app (USB permission denied, authentication failed).
 */
public class AuthMessages {
    public static final String message = "Video link authentication failed";

    private AuthMessages() {
    }
}
