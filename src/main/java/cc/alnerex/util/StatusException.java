/*
 * An IOException that carries the HTTP status a server returned, thrown by the uploader when the
 * response is not 200.
 */
package cc.alnerex.util;

import java.io.IOException;

class StatusException extends IOException {

    private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }

    public StatusException(String msg, int statusCode) {
        super(msg);

        this.statusCode = statusCode;
    }
}
