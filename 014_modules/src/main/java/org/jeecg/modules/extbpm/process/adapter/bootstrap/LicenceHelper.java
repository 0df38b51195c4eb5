/*
 * Every method here forwards to ReflectiveInvoker.invokeMethod. Each call passes the same two
 * fixed string arguments, then a target method name, an expected result class, a null and the
 * caller's own arguments, and casts what comes back to the declared return type. None of the
 * methods holds logic of its own, so what each returns, throws or changes depends entirely on what
 * the invoker reaches. Many wrappers share a target name and differ only in their argument list
 * and result class. The three boolean wrappers turn a null result into false, and the rest hand
 * null straight back through their cast.
 */
package org.jeecg.modules.extbpm.process.adapter.bootstrap;

import java.security.KeyPair;
import java.util.ResourceBundle;
import org.jeecg.modules.extbpm.process.adapter.reflection.ReflectiveInvoker;

/**
 * All members are static and no constructor is declared, so Java adds a public no-argument one. An
 * instance adds nothing, because every call goes through the class name.
 */
public class LicenceHelper {
    private static String licenceTime;
    private static String jeecgLicence;
    private static String yearLic;
    public static String serialNumber;
    /**
     * Boolean.TRUE is auto-unboxed, so the flag starts as true. Because it is public and not
     * final, any class can flip it at run time.
     */
    public static boolean debugEnabled = Boolean.TRUE;
    static String[] keyCache;



    /**
     * The single byte array is wrapped in a one-element Object array so that it reaches the
     * invoker as one argument. The target name "a" is also passed by many other wrappers here, and
     * only the arguments and the String result class tell this call apart from those.
     */
    public static String encodeBytes(byte[] data) {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "a", String.class,
                null, new Object[]{data});
    }



    /**
     * Target "b" with two byte arrays. convertBytes passes the same name with only one byte array,
     * so the number of arguments is the only difference between these two calls.
     */
    public static byte[] unwrapBytes(byte[] data, byte[] key) {
        return (byte[]) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "b", byte[].class,
                null, data, key);
    }



    /**
     * Target "d" is shared with readFileBytes, decodeWithSecret and isEnabled. Only this wrapper
     * passes two byte arrays to it, in the order data then key.
     */
    public static byte[] wrapBytes(byte[] data, byte[] key) {
        return (byte[]) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "d", byte[].class,
                null, data, key);
    }



    /**
     * Target "e" is also used by hashString, decryptText and refreshState. Here the arguments are
     * two byte arrays and the expected result is byte[].
     */
    public static byte[] transformBytes(byte[] data, byte[] key) {
        return (byte[]) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "e", byte[].class,
                null, data, key);
    }



    /**
     * The throws Exception clause makes every caller catch or declare a checked Exception, even
     * though this method's body only casts the invoker's result.
     */
    public static byte[] loadKeyBytes(String value) throws Exception {
        return (byte[]) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "c", byte[].class,
                null, value);
    }



    /**
     * Shares target "b" with unwrapBytes. The single byte array is wrapped explicitly, as in
     * encodeBytes, so it is not spread or mistaken for the argument list.
     */
    public static byte[] convertBytes(byte[] data) throws Exception {
        return (byte[]) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "b", byte[].class,
                null, new Object[]{data});
    }



    /**
     * The int length is boxed to an Integer when it is placed among the forwarded arguments. A
     * null result comes back as null, because casting null to String succeeds.
     */
    public static String toHexString(byte[] data, int length) {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "a", String.class,
                null, data, length);
    }



    /**
     * Private, so only code inside this class can reach it. Like every no-argument wrapper, it
     * passes a bare null where the arguments would go.
     */
    private static String getMotherboardSN() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getMotherboardSN", String.class,
                null, null);
    }



    /**
     * Private no-argument wrapper. The target name is the same as the Java method name, and the
     * result is cast to String.
     */
    private static String getMa() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getMa", String.class,
                null, null);
    }



    /**
     * Follows the same pattern as getMa, with its own name as the target. A result that is not a
     * String throws ClassCastException at the cast.
     */
    private static String getUnixMa() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getUnixMa", String.class,
                null, null);
    }



    private static String getWindow7Ma() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getWindow7Ma", String.class,
                null, null);
    }



    private static String getLinuxMa() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getLinuxMa", String.class,
                null, null);
    }



    /**
     * The byte parameter is boxed to Byte. Target "a" with a String result is also used by
     * encodeBytes and toHexString, so only the type and count of the arguments set this call
     * apart.
     */
    private static String toHex(byte value) {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "a", String.class, null,
                value);
    }



    /**
     * Public, unlike the other wrappers whose names start with getMa or getUnix. Callers outside
     * this class can use it directly.
     */
    public static String getMacAddress() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getMacAddress", String.class,
                null, null);
    }



    private static String getSystemRoot() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getSystemRoot", String.class,
                null, null);
    }



    /**
     * Private no-argument wrapper that passes its own name as the target and casts the result to
     * String.
     */
    private static String getProcessorId() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getProcessorId", String.class,
                null, null);
    }



    /**
     * signBytes also takes two byte arrays and expects byte[]. It passes "c" where this wrapper
     * passes "a", so the target name alone separates the two.
     */
    public static byte[] encryptBytes(byte[] data, byte[] key) {
        return (byte[]) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "a", byte[].class, null,
                data, key);
    }



    /**
     * encryptToBytes has the same signature shape, two Strings returning byte[], but passes "b".
     * Also, this method declares no checked exception while encryptToBytes declares throws
     * Exception.
     */
    public static byte[] encodeWithSecret(String text, String secret) {
        return (byte[]) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "a", byte[].class, null,
                text, secret);
    }



    public static byte[] encryptToBytes(String text, String key) throws Exception {
        return (byte[]) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "b", byte[].class, null,
                text, key);
    }



    /**
     * Only this wrapper passes target "i". Its single String argument is forwarded unchanged.
     */
    private static String cleanValue(String value) {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "i", String.class, null,
                value);
    }



    /**
     * Only this wrapper passes target "j". It has the same shape as cleanValue, with one String in
     * and a String out.
     */
    private static String extractValue(String value) {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "j", String.class, null,
                value);
    }



    /**
     * Target "c" with two Strings and a String result. decryptText has the same shape but passes
     * "e" and declares no checked exception.
     */
    public static String encryptText(String text, String key) throws Exception {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "c", String.class,
                null, text, key);
    }



    /**
     * A single String with target "a" and a byte[] result. encodeBytes takes one byte array under
     * the same name, so the argument type is the only difference.
     */
    public static byte[] readBytes(String value) {
        return (byte[]) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "a", byte[].class,
                null, value);
    }



    /**
     * The result is an untyped Object array, so callers must cast each element themselves. A null
     * result is returned as null.
     */
    public static Object[] loadLicenceData() {
        return (Object[]) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "a", Object[].class,
                null, null);
    }



    /**
     * Target "b" with no arguments and a String[] result. This is the no-argument member of the
     * group of wrappers that share "b".
     */
    public static String[] getKeyNames() {
        return (String[]) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "b", String[].class,
                null, null);
    }



    private static String getOSName() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getOSName", String.class,
                null, null);
    }



    /**
     * A single String path with target "d". The checked Exception declared here passes on to
     * callers.
     */
    public static byte[] readFileBytes(String path) throws Exception {
        return (byte[]) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "d", byte[].class,
                null, path);
    }



    /**
     * The result is cast to java.security.KeyPair. No arguments are sent, so the invoker's target
     * alone decides what comes back.
     */
    public static KeyPair generateKeyPair() {
        return (KeyPair) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "c", KeyPair.class,
                null, null);
    }



    /**
     * The three Strings are forwarded in the order part1, part2, part3. Swapping them at a call
     * site changes what the target receives.
     */
    public static String formatLicence(String part1, String part2, String part3) {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "a", String.class,
                null, part1, part2, part3);
    }



    private static String getLocalMacByIp() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getLocalMacByIp", String.class,
                null, null);
    }



    /**
     * Target "d" with two Strings and a String result. It is the checked-exception counterpart of
     * the String-in, String-out wrappers.
     */
    public static String decodeWithSecret(String text, String secret) throws Exception {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "d", String.class,
                null, text, secret);
    }



    private static String getUnixMACAddress() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getUnixMACAddress",
                String.class, null, null);
    }



    /**
     * Takes mixed argument types, a byte array and a String, under target "a", and returns a
     * String.
     */
    public static String signData(byte[] data, String key) throws Exception {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "a", String.class,
                null, data, key);
    }



    public static String getServerLic() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getServerLic", String.class,
                null, null);
    }



    /**
     * Three byte arrays are forwarded in the order data, key, signature. boolean.class is the
     * expected type, but the result arrives as an Object and is unboxed through Boolean.
     */
    public static boolean verifySignature(byte[] data, byte[] key, byte[] signature) {
        Object result = ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "a", boolean.class,
                null, data, key, signature);
        // For example, a null result gives false, Boolean.TRUE gives true, and any value that is
        // not a Boolean throws ClassCastException instead of returning.
        return null == result ? false : ((Boolean) result).booleanValue();
    }



    /**
     * A single String sent to target "e", which hashString shares with transformBytes, decryptText
     * and refreshState.
     */
    public static String hashString(String text) throws Exception {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "e", String.class,
                null, text);
    }



    public static String getLicenceKey() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getLicenceKey", String.class,
                null, null);
    }



    /**
     * No checked exception is declared here, although encryptText, with the same shape, declares
     * one.
     */
    public static String decryptText(String text, String key) {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "e", String.class,
                null, text, key);
    }



    private static String getMaOld() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getMaOld", String.class,
                null, null);
    }



    private static String getLicTime() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getLicTime", String.class,
                null, null);
    }



    /**
     * Target "f" is also passed by loadBundle. That call has no arguments and expects a
     * ResourceBundle.
     */
    public static String normalizeLicence(String licence) {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "f", String.class,
                null, licence);
    }



    /**
     * A no-argument call to target "d". A null result maps to false, so the method never returns
     * null.
     */
    public static boolean isEnabled() {
        Object result = ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "d", boolean.class,
                null, null);
        return null == result ? false : ((Boolean) result).booleanValue();
    }



    /**
     * The key comes first and the data second, which is the reverse of the byte-array wrappers
     * earlier in the class that put data first.
     */
    public static byte[] decryptWithKey(String key, byte[] data) {
        return (byte[]) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "a", byte[].class,
                null, key, data);
    }



    /**
     * Target "b" with a String key followed by a byte array. The argument order matches
     * decryptWithKey.
     */
    public static byte[] encryptWithKey(String key, byte[] data) {
        return (byte[]) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "b", byte[].class,
                null, key, data);
    }



    /**
     * Only this wrapper passes target "g".
     */
    public static String encodeText(String text) {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "g", String.class,
                null, text);
    }



    /**
     * Only this wrapper passes target "h". One String goes in and one String comes out.
     */
    public static String stripLicence(String licence) {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "h", String.class,
                null, licence);
    }



    /**
     * Target "c" with two byte arrays, in the order data then key.
     */
    public static byte[] signBytes(byte[] data, byte[] key) {
        return (byte[]) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "c", byte[].class, null,
                data, key);
    }



    /**
     * void.class is passed as the expected type, and whatever the invoker returns is discarded.
     */
    public static void storeLicence(String licence) {
        ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "b", void.class, null,
                licence);
    }



    private static String getBufferSizePublicKey() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getBufferSizePublicKey",
                String.class, null, null);
    }



    private static String getNetLic() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getNetLic", String.class,
                null, null);
    }



    public static String getLicence() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getLicence", String.class,
                null, null);
    }



    /**
     * void.class is passed and no arguments are sent, so any effect comes only through state held
     * by the target.
     */
    public static void refreshState() {
        ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "e", void.class, null, null);
    }



    /**
     * Because a second argument follows it, the String array travels as one argument next to value
     * rather than being spread. A null result gives false.
     */
    public static boolean containsValue(String[] values, String value) {
        Object result = ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "a", boolean.class,
                null, values, value);
        return null == result ? false : ((Boolean) result).booleanValue();
    }



    /**
     * The result is cast to java.util.ResourceBundle. Target "f" is shared with normalizeLicence.
     */
    public static ResourceBundle loadBundle() {
        return (ResourceBundle) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "f", ResourceBundle.class,
                null, null);
    }



    public static String getJeecglic() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getJeecglic", String.class,
                null, null);
    }



    public static String getSnTxt() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getSnTxt", String.class,
                null, null);
    }



    /**
     * The target name keeps the method's odd spelling exactly, so renaming this method does not
     * change what it calls.
     */
    public static String getaMachineCode() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getaMachineCode", String.class,
                null, null);
    }



    public static String getYearLic() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getYearLic", String.class,
                null, null);
    }



    public static String getJeecglicP() {
        return (String) ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "getJeecglicP", String.class,
                null, null);
    }



    /**
     * A no-argument void call. Its result is ignored.
     */
    public static void initialize() {
        ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "initialize", void.class, null, null);
    }



    public static void verifyLicence() {
        ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "verifyLicence", void.class, null, null);
    }



    /**
     * checkLicence has the same signature but passes a different target name, so the two methods
     * are not interchangeable.
     */
    public static void check(String licence) {
        ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "check", void.class, null, licence);
    }



    /**
     * Forwards the licence String to the target of the same name and discards the result.
     */
    public static void checkLicence(String licence) {
        ReflectiveInvoker.invokeMethod("NDsoHyJbOIPsYEI4UKZwNul8McgfCUu2FYH2FDWvA9H=", "b3JkYlyqFBPpIn3pTZElGSGiTFz9YyUiNzEec0Fvl4KiJMBjaJBlvn4fKpVIM4e=", "checkLicence", void.class, null, licence);
    }



}
