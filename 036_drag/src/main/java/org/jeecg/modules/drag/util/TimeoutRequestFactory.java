package org.jeecg.modules.drag.util;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * The request factory of {@link RestUtil}'s template with its own connect and read limits.
 */
public class TimeoutRequestFactory extends SimpleClientHttpRequestFactory {
}
