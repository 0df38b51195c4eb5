package org.jeecg;

import java.lang.instrument.Instrumentation;

/**
 * The agent class that youeden.jar declares (Premain-Class), so that the launcher's
 * {@code -javaagent:youeden.jar} is accepted; it changes nothing.
 */
public class AppAgent {

    public static void premain(String args, Instrumentation instrumentation) {
    }
}
