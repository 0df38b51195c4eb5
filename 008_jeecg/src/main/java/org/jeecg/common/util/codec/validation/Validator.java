// Stand-in for the empty check of the licence file reader (DigestHandler): the licence server and
// its files are not part of this code base. It refuses: every licence content counts as empty, so
// no licence is ever read as present and the reader stops with LicContentLoadException.
package org.jeecg.common.util.codec.validation;

public final class Validator {

    private Validator() {
    }

    /** Always true: this stand-in takes no licence content as given. */
    public static boolean isEmpty(String value) {
        return true;
    }
}
