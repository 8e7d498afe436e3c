/*
 * Checked exception for failures while setting up a connection to the JavaScript processor. The
 * connection thread's constructor throws it when no request handler is given.
 */
package com.galnemex.oshialertprocessor.javascript;

public class JavaScriptProcessorConnectionException extends Exception {

    public JavaScriptProcessorConnectionException() {
    }

    public JavaScriptProcessorConnectionException(String message) {
        super(message);
    }

    public JavaScriptProcessorConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public JavaScriptProcessorConnectionException(Throwable cause) {
        super(cause);
    }

}
