package image.load;

import java.io.IOException;

/**
 * An IOException that carries an HTTP status code. Every constructor appends the code to the
 * message, so HttpException(404) reads "Http request failed, status code: 404".
 */
public final class HttpException extends IOException {

    private final int statusCode;

    public HttpException(int statusCode) {
        this("Http request failed", statusCode);
    }

    public HttpException(String message, int statusCode) {
        this(message, statusCode, null);
    }

    public HttpException(String message, int statusCode, Throwable cause) {
        super(message + ", status code: " + statusCode, cause);
        this.statusCode = statusCode;
    }

}
