package org.jeecg.modules.jmreport.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs an outside command (the report's Python scripts, {@code PyExecHandler}) and gives back what
 * it printed.
 */
public class CommandExecUtils {

    /**
     * Runs {@code command} followed by {@code args}, waits for it to end and returns its output
     * (standard output and error together).
     */
    public static String exec(String[] command, String[] args) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList(command));
        if (args != null) {
            cmd.addAll(Arrays.asList(args));
        }
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
        }
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
