/*
 * Encrypts and decrypts strings by forwarding the value to ClassMethodInvoker, together with fixed
 * identifiers, the method name a or b and String as the expected return type. The result is cast
 * and returned unchanged.
 */
package org.jeecg.modules.online.low.crypto;

import org.jeecg.modules.online.low.controller.ClassMethodInvoker;

public class CipherHelper {
	private static final String transformation = "AES/ECB/PKCS5Padding";
	private static final String secretKey = "<AES_SECRET_KEY>";

    public static String encrypt(String value) throws Exception {
        return (String) ClassMethodInvoker.invokeMethod("YjQ5ZGY2Zjg3ODUwNTQ0ZjQ2NWE2MjczZmQ0ZGY1MDM=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmxvdy5kLmJKY2w=", "a", String.class, null, value);
    }

    public static String decrypt(String value) {
        return (String) ClassMethodInvoker.invokeMethod("YjQ5ZGY2Zjg3ODUwNTQ0ZjQ2NWE2MjczZmQ0ZGY1MDM=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmxvdy5kLmJKY2w=", "b", String.class, null, value);
    }
}
