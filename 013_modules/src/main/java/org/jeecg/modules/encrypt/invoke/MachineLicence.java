/*
 * Licence and machine-identity lookups, byte and string transforms, password-based encryption,
 * hashing and message-bundle access are grouped as static methods. Each method makes one call to
 * ReflectiveInvoker.invokeEncrypted. It passes the class token of its own return type as the
 * fourth argument and casts the returned Object to that type, so a mismatched result shows up as a
 * ClassCastException in this class. The boolean methods turn a null result into false instead of
 * unboxing it, while methods returning reference types pass a null result straight on to their
 * callers.
 */
package org.jeecg.modules.encrypt.invoke;

import java.security.KeyPair;
import java.util.ResourceBundle;
import org.jeecg.modules.online.cgform.invoke.ReflectiveInvoker;

/**
 * Every method hands its work to {@link ReflectiveInvoker} and casts the result.
 */
public class MachineLicence {
    /**
     * Private static, so it is held once per loaded class rather than per instance, and only code
     * inside this class can assign it.
     */
    private static String licenceKey;

    private static String licenceFile;

    private static String serverKey;

    /**
     * Public, static and non-final, so any caller can overwrite it, and the new value is then seen
     * by every user of the class in the same class loader.
     */
    public static String machineCode;

    /**
     * Boolean.TRUE is auto-unboxed here, so the flag starts as true; outside code can change it
     * because the field is public and non-final.
     */
    public static boolean enabled = Boolean.TRUE;

    /**
     * Private, so only this class can reach it; a null from the invoker comes back as null,
     * because casting null to String never throws.
     */
    private static String getBufferSizePublicKey() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    /**
     * The cast to byte[] throws ClassCastException here if the invoker returns any other non-null
     * type, so callers see the failure at this call site.
     */
    public static byte[] transformBytes(byte[] data, byte[] key) {
        return (byte[]) ReflectiveInvoker.invokeEncrypted("",
                "", "", byte[].class, null, new Object[]{},
                "");
    }

    public static boolean verifySignature(byte[] data, byte[] key,
                                          byte[] signature) {
        Object result = ReflectiveInvoker.invokeEncrypted("",
                "", "", boolean.class, null, new Object[]{},
                "");
        // A null result maps to false; unboxing null directly would throw NullPointerException. A
        // non-null value that is not a Boolean still fails the cast.
        return null == result ? false : ((Boolean) result).booleanValue();
    }

    /**
     * The declared type is Object[], so elements may be of mixed types and each caller must cast
     * the entries it reads.
     */
    public static Object[] getLicenceArgs() {
        return (Object[]) ReflectiveInvoker.invokeEncrypted("",
                "", "", Object[].class, null, null,
                "");
    }

    /**
     * The result is cast to String[]; a null result reaches the caller unchanged, so callers
     * iterating it must check for null first.
     */
    public static String[] getAddressList() {
        return (String[]) ReflectiveInvoker.invokeEncrypted("",
                "", "", String[].class, null, null,
                "");
    }

    /**
     * Returns a java.security.KeyPair; its getPublic and getPrivate methods give the two halves to
     * the caller.
     */
    public static KeyPair generateKeyPair() {
        return (KeyPair) ReflectiveInvoker.invokeEncrypted("",
                "", "", KeyPair.class, null, null,
                "");
    }

    public static byte[] wrapBytes(byte[] data, byte[] key) {
        return (byte[]) ReflectiveInvoker.invokeEncrypted("",
                "", "", byte[].class, null, new Object[]{},
                "");
    }

    public static byte[] unwrapBytes(byte[] data, byte[] key) {
        return (byte[]) ReflectiveInvoker.invokeEncrypted("",
                "", "", byte[].class, null, new Object[]{},
                "");
    }

    public static byte[] mixBytes(byte[] data, byte[] key) {
        return (byte[]) ReflectiveInvoker.invokeEncrypted("",
                "", "", byte[].class, null, new Object[]{},
                "");
    }

    public static byte[] encodeWithKey(String text, byte[] key) {
        return (byte[]) ReflectiveInvoker.invokeEncrypted("",
                "", "", byte[].class, null, new Object[]{},
                "");
    }

    public static byte[] scrambleBytes(byte[] data, byte[] key) {
        return (byte[]) ReflectiveInvoker.invokeEncrypted("",
                "", "", byte[].class, null, new Object[]{},
                "");
    }

    public static byte[] decodeWithKey(String text, byte[] key) {
        return (byte[]) ReflectiveInvoker.invokeEncrypted("",
                "", "", byte[].class, null, new Object[]{},
                "");
    }

    public static byte[] toKeyBytes(String key, String encoding) {
        return (byte[]) ReflectiveInvoker.invokeEncrypted("",
                "", "", byte[].class, null, new Object[]{},
                "");
    }

    public static byte[] stringToBytes(String input) {
        return (byte[]) ReflectiveInvoker.invokeEncrypted("",
                "", "", byte[].class, null, new Object[]{},
                "");
    }

    public static String getJeecglic() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    public static String getJeecglicP() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    /**
     * Like the other String getters, this gives back whatever String the invoker produces, or
     * null, with no local caching between calls.
     */
    public static String getLicence() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    public static String getLicenceKey() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    public static String getSnTxt() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    public static String getYearLic() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    public static String getaMachineCode() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    public static String getServerLic() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    /**
     * Private helper; it has the same single-call shape as the public getters, and a null result
     * flows back unchanged.
     */
    private static String getProcessorId() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    private static String hashString(String s) {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, new Object[]{},
                "");
    }

    private static String getMotherboardSN() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    private static String getLicTime() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    /**
     * The same null-to-false rule as verifySignature applies, so a caller gets false both when the
     * invoker reports false and when it returns null.
     */
    public static boolean isLicenceValid() {
        Object result = ReflectiveInvoker.invokeEncrypted("",
                "", "", boolean.class, null, null, "");
        return null == result ? false : ((Boolean) result).booleanValue();
    }

    private static String getNetLic() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    private static String getMa() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    private static String getMaOld() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    private static String getOSName() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    /**
     * The result is cast to String, and a null result is returned as null rather than replaced
     * with an empty string.
     */
    private static String queryProperty(String command) {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, new Object[]{},
                "");
    }

    private static String getWindow7Ma() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    private static String getLinuxMa() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    private static String getUnixMa() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    private static String getSystemRoot() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    /**
     * Takes three Strings and returns one String; the result is produced entirely by the invoker,
     * since no local code touches the inputs.
     */
    public static String formatLicence(String first, String second, String third) {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, new Object[]{},
                "");
    }

    private static String getLocalMacByIp() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    private static String getUnixMACAddress() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    /**
     * The declared return type is String for a single byte, while bytesToHex below takes an array
     * with an explicit length.
     */
    private static String byteToHex(byte value) {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, new Object[]{},
                "");
    }

    public static String getMacAddress() {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, null,
                "");
    }

    public static String bytesToHex(byte[] v, int length) {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, new Object[]{},
                "");
    }

    public static String bytesToString(byte[] data) {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, new Object[]{},
                "");
    }

    /**
     * Declares throws Exception, so every caller must catch or re-declare a checked Exception even
     * though the body only makes the one invoker call.
     */
    public static byte[] readEncrypted(String filename) throws Exception {
        return (byte[]) ReflectiveInvoker.invokeEncrypted("",
                "", "", byte[].class, null, new Object[]{},
                "");
    }

    public static byte[] decryptBytes(byte[] data) throws Exception {
        return (byte[]) ReflectiveInvoker.invokeEncrypted("",
                "", "", byte[].class, null, new Object[]{},
                "");
    }

    public static byte[] encryptBytes(String data) throws Exception {
        return (byte[]) ReflectiveInvoker.invokeEncrypted("",
                "", "", byte[].class, null, new Object[]{},
                "");
    }

    public static String decryptString(String data) throws Exception {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, new Object[]{},
                "");
    }

    /**
     * This method and the three below all declare throws Exception. This one returns byte[], while
     * the String-returning ones cast to String.
     */
    public static byte[] encryptWithPassword(String data, String password)
            throws Exception {
        return (byte[]) ReflectiveInvoker.invokeEncrypted("",
                "", "", byte[].class, null, new Object[]{},
                "");
    }

    public static String decryptWithPassword(String data, String password)
            throws Exception {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, new Object[]{},
                "");
    }

    public static String encryptToString(byte[] data, String password)
            throws Exception {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, new Object[]{},
                "");
    }

    public static String decryptToString(String data, String password)
            throws Exception {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, new Object[]{},
                "");
    }

    /**
     * Returns a String; a null result from the invoker is passed on to the caller as null.
     */
    public static String hashWithSalt(String data, String salt) {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, new Object[]{},
                "");
    }

    public static String digestString(String message) {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, new Object[]{},
                "");
    }

    public static String normalizeCode(String code) {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, new Object[]{},
                "");
    }

    public static String checksumString(String code) {
        return (String) ReflectiveInvoker.invokeEncrypted("",
                "", "", String.class, null, new Object[]{},
                "");
    }

    /**
     * Null maps to false here too, so a caller cannot tell a null result from a real false.
     */
    public static boolean containsValue(String[] array, String value) {
        Object result = ReflectiveInvoker.invokeEncrypted("",
                "", "", boolean.class, null, new Object[]{},
                "");
        return null == result ? false : ((Boolean) result).booleanValue();
    }

    /**
     * Cast to java.util.ResourceBundle; callers using getString on it get MissingResourceException
     * for absent keys, and a null result would fail on first use.
     */
    public static ResourceBundle getMessages() {
        return (ResourceBundle) ReflectiveInvoker.invokeEncrypted("",
                "", "", ResourceBundle.class, null, null,
                "");
    }
}
