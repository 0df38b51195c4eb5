package com.gexin.rp.sdk.base;

import java.util.Map;

/**
 * STAND-IN for the result type of the app push service's SDK (not served by a public registry):
 * the push service's answer as a map.
 */
public interface IPushResult {

    Map<String, Object> getResponse();
}
