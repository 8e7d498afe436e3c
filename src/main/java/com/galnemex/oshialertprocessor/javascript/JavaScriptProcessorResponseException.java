/*
 * Checked exception thrown by the request handler for an out-of-range timeout, an unknown
 * requestId, or a response that did not arrive in time.
 */
package com.galnemex.oshialertprocessor.javascript;

public class JavaScriptProcessorResponseException extends Exception {

    public JavaScriptProcessorResponseException() {
    }

    public JavaScriptProcessorResponseException(String message) {
        super(message);
    }

    public JavaScriptProcessorResponseException(String message, Throwable cause) {
        super(message, cause);
    }

    public JavaScriptProcessorResponseException(Throwable cause) {
        super(cause);
    }

}
