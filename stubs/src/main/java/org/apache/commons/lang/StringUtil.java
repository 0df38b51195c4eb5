// Stands in for the class org.apache.commons.lang.StringUtil that the parts import and that no
// commons-lang release holds: the string checks they call are those of commons-lang's StringUtils.
package org.apache.commons.lang;

public class StringUtil extends StringUtils {
}
