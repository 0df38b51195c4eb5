// Stands in for the class org.apache.commons.lang.StreamUtils that the parts import and that no
// commons-lang release holds: the stream copies they call are those of Spring's StreamUtils.
// isr() belongs to the licence checks that call it (the licence classes are not part of this code
// base): it always refuses, failing as those absent classes do.
package org.apache.commons.lang;

public abstract class StreamUtils extends org.springframework.util.StreamUtils {

    public static boolean isr() {
        throw new NoClassDefFoundError("licence refused: the licence classes are not part of this code base (StreamUtils.isr)");
    }
}
