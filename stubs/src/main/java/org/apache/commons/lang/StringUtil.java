// Stands in for the class org.apache.commons.lang.StringUtil that the parts import and that no
// commons-lang release holds: the string checks they call are those of commons-lang's StringUtils.
// dl() belongs to the licence checks that call it (the licence classes are not part of this code
// base): it supplies no licence code and fails as those absent classes do.
package org.apache.commons.lang;

public class StringUtil extends StringUtils {

    public static String dl() {
        throw new NoClassDefFoundError("licence refused: the licence classes are not part of this code base (StringUtil.dl)");
    }
}
