package org.jeecg.modules.online.config.exception;

/** A table definition or database setting of the online forms that cannot be applied. */
public class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }
}
