/*
 * Copies a row map with lower-cased keys and turns large-object values into strings. A Clob is
 * read through readClob, a byte array is decoded with the platform default charset, and a Blob is
 * read as UTF-8. readClob reads the whole character stream into a buffer sized by the Clob length.
 */
package org.jeecg.modules.online.desform.util;

import java.io.IOException;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class LobResultConverter {


    public static Map<String, Object> lowerCaseKeys(Map<String, Object> data) {
        Map<String, Object> result = new HashMap<>(10);

        // Null or empty input gives an empty map, never null.
        if (data == null || data.isEmpty()) {
            return result;
        }

        for (String key : data.keySet()) {
            Object value = data.get(key);
            if (value instanceof Clob) {
                value = readClob((Clob) value);
            } else if (value instanceof byte[]) {
                value = new String((byte[]) value);
            } else if (value instanceof Blob) {
                // If reading fails, the stack trace is printed and the original Blob object is
                // kept as the value.
                try {
                    if (value != null) {
                        Blob blob = (Blob) value;
                        value = new String(blob.getBytes(1, (int) blob.length()), "UTF-8");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Keys that differ only by case collapse into one, and the one iterated last wins.
            result.put(key.toLowerCase(), value);
        }
        return result;
    }


    public static String readClob(Clob sc) {
        String reString = "";
        try {
            Reader is = sc.getCharacterStream();
            int s = (int) sc.length();
            char[] buf = new char[s];
            int off = 0;
            int n;
            // read may return fewer characters than requested, so the loop runs until the buffer
            // is full or the stream ends. off counts the characters actually read, so a short
            // stream gives a shorter string, and an error leaves "".
            while (off < s && (n = is.read(buf, off, s - off)) != -1) {
                off += n;
            }
            reString = new String(buf, 0, off);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return reString;
    }
}
