/*
 * Unchecked exception holding just a message; callers need not declare it.
 */
package org.jeecg.modules.drag.ai.bigscreen.service;

public class BigScreenNoChangeException extends RuntimeException {

    public BigScreenNoChangeException(String message) {
        super(message);
    }
}
