// Stands in for the class org.apache.commons.lang.StreamUtils that the parts import and that no
// commons-lang release holds: the stream copies they call are those of Spring's StreamUtils.
package org.apache.commons.lang;

public abstract class StreamUtils extends org.springframework.util.StreamUtils {
}
