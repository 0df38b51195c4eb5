package org.jeecg.common.base;

import java.util.HashMap;

/**
 * The message map that is published on a Redis topic and handed to its listeners.
 */
public class BaseMap extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
