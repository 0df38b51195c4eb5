// Stand-in for the licence library's "no licence content" error that the licence file reader
// (DigestHandler) throws; the licence server and its files are not part of this code base.
package org.jeecg.common.util.codec.exceptions;

public class LicContentLoadException extends Exception {

    public LicContentLoadException(String message) {
        super(message);
    }
}
