/*
 * Holds a fixed list of three user-agent strings, for Chrome on Windows, Safari on macOS and
 * Firefox on Linux, and hands them out by random index.
 */
package org.jeecg.modules.system.util;

import java.util.concurrent.ThreadLocalRandom;

/** Browser user agents for page requests, one picked at random per call. */
public class UserAgentUtil {

    private static final String[] USER_AGENTS = {
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Safari/605.1.15",
            "Mozilla/5.0 (X11; Linux x86_64; rv:121.0) Gecko/20100101 Firefox/121.0"
    };

    public static String getUserAgents() {
        // nextInt(3) yields 0, 1 or 2 with equal chance, so each string comes back about a third
        // of the time. ThreadLocalRandom needs no shared state between threads.
        return USER_AGENTS[ThreadLocalRandom.current().nextInt(USER_AGENTS.length)];
    }
}
