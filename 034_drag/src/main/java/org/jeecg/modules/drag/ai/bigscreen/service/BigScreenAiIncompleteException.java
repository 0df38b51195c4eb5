/*
 * Unchecked exception that carries only a message, with no cause attached.
 */
package org.jeecg.modules.drag.ai.bigscreen.service;

public class BigScreenAiIncompleteException extends RuntimeException {

    public BigScreenAiIncompleteException(String message) {
        super(message);
    }
}
