/*
 * Exposes licence, machine-identification, encryption, signing and hashing helpers as static
 * methods, and each one forwards to ReflectionInvoker.invoke and casts the result to its declared
 * return type. No method here computes a value itself or reads the static fields. Results, the
 * arguments used and any failures all come from the invoker. The three boolean methods turn a null
 * result into false instead of unboxing it. Every other method passes null straight back to its
 * caller. No call order is required among the methods.
 */
package org.jeecg.modules.desform.support;

import java.security.KeyPair;
import java.util.ResourceBundle;

import org.jeecg.modules.drag.controller.ReflectionInvoker;

/**
 * Every member delegates to ReflectionInvoker; none of the logic lives in this class.
 */
public class LicenceHelper {

    /**
     * These caches start as null and are static, so any value stored in them is shared by every
     * caller in the same class loader.
     */
    private static String licenceCache;
    private static String machineCodeCache;
    private static String keyCache;
    /**
     * Public, static and mutable, so any class can read or replace it; no method in this class
     * assigns it, so it starts as null.
     */
    public static String publicLicence;
    /**
     * Boolean.TRUE is auto-unboxed when the field is initialised, so the flag starts as true;
     * being public and non-final, other code may change it at any time.
     */
    public static boolean enabled = Boolean.TRUE;


    /**
     * The invoker's Object result is cast to String: a result of any other type throws
     * ClassCastException here, while null passes through unchanged.
     */
    private static String getBufferSizePublicKey() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    /**
     * The cast to byte[] does not reject null, so callers of this and the other byte-array methods
     * must allow for a null return.
     */
    public static byte[] decryptBytes(byte[] data, byte[] key) {
        return (byte[]) ReflectionInvoker.invoke("", "", "", byte[].class, null, new Object[]{}, "");
    }

    /**
     * The null check is needed because unboxing a null Boolean would throw NullPointerException,
     * so a missing answer is reported as false. A non-Boolean result still fails the cast with
     * ClassCastException.
     */
    public static boolean verifySignature(byte[] data, byte[] key, byte[] signature) {
        Object result = ReflectionInvoker.invoke("", "", "", boolean.class, null, new Object[]{}, "");
        return null == result ? false : ((Boolean) result).booleanValue();
    }

    /**
     * Java arrays are covariant, so a String[] or any other reference-type array returned by the
     * invoker also passes this Object[] cast; an int[] would not.
     */
    public static Object[] getLicenceArgs() {
        return (Object[]) ReflectionInvoker.invoke("", "", "", Object[].class, null, null, "");
    }

    /**
     * Callers should check for null before iterating, because the cast leaves a null result as it
     * is.
     */
    public static String[] getLicenceItems() {
        return (String[]) ReflectionInvoker.invoke("", "", "", String[].class, null, null, "");
    }

    /**
     * The java.security KeyPair holds a public and a private key together; a null result from the
     * invoker reaches the caller as null.
     */
    public static KeyPair generateKeyPair() {
        return (KeyPair) ReflectionInvoker.invoke("", "", "", KeyPair.class, null, null, "");
    }

    public static byte[] encryptBytes(byte[] data, byte[] key) {
        return (byte[]) ReflectionInvoker.invoke("", "", "", byte[].class, null, new Object[]{}, "");
    }

    public static byte[] signBytes(byte[] data, byte[] key) {
        return (byte[]) ReflectionInvoker.invoke("", "", "", byte[].class, null, new Object[]{}, "");
    }

    public static byte[] unwrapBytes(byte[] data, byte[] key) {
        return (byte[]) ReflectionInvoker.invoke("", "", "", byte[].class, null, new Object[]{}, "");
    }

    /**
     * Returns bytes for a String input, and the text itself never reaches this method's own
     * conversion code, since the invoker call is the only step.
     */
    public static byte[] encryptText(String text, byte[] key) {
        return (byte[]) ReflectionInvoker.invoke("", "", "", byte[].class, null, new Object[]{}, "");
    }

    public static byte[] computeDigest(byte[] data, byte[] key) {
        return (byte[]) ReflectionInvoker.invoke("", "", "", byte[].class, null, new Object[]{}, "");
    }

    public static byte[] decryptText(String text, byte[] key) {
        return (byte[]) ReflectionInvoker.invoke("", "", "", byte[].class, null, new Object[]{}, "");
    }

    public static byte[] hashText(String text, String key) {
        return (byte[]) ReflectionInvoker.invoke("", "", "", byte[].class, null, new Object[]{}, "");
    }

    public static byte[] toBytes(String text) {
        return (byte[]) ReflectionInvoker.invoke("", "", "", byte[].class, null, new Object[]{}, "");
    }

    public static String getJeecglic() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    public static String getJeecglicP() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    public static String getLicence() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    public static String getLicenceKey() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    public static String getSnTxt() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    public static String getYearLic() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    public static String getaMachineCode() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    public static String getServerLic() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    /**
     * Private, so only code in this class can call it; the result is cast to String like the
     * public getters.
     */
    private static String getProcessorId() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    private static String formatKey(String s) {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, new Object[]{}, "");
    }

    private static String getMotherboardSN() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    private static String getLicTime() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    /**
     * This uses the same null-to-false mapping as verifySignature, so a caller cannot tell an
     * explicit false from an absent result.
     */
    public static boolean checkLicence() {
        Object o = ReflectionInvoker.invoke("", "", "", boolean.class, null, null, "");
        return null == o ? false : ((Boolean) o).booleanValue();
    }

    private static String getNetLic() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    private static String getMa() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    private static String getMaOld() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    private static String getOSName() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    private static String hashValue(String s) {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, new Object[]{}, "");
    }

    private static String getWindow7Ma() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    private static String getLinuxMa() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    private static String getUnixMa() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    private static String getSystemRoot() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    /**
     * Takes three strings and returns whatever String the invoker produces; the method adds no
     * validation of its own for null or empty inputs.
     */
    public static String buildLicence(String s, String s1, String s2) {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, new Object[]{}, "");
    }

    private static String getLocalMacByIp() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    private static String getUnixMACAddress() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    private static String byteToHex(byte value) {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, new Object[]{}, "");
    }

    public static String getMacAddress() {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, null, "");
    }

    /**
     * The int length is declared alongside the array, but this method itself does no bounds check
     * against data.length.
     */
    public static String formatBytes(byte[] data, int length) {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, new Object[]{}, "");
    }

    public static String toHexString(byte[] data) {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, new Object[]{}, "");
    }

    /**
     * Declared with throws Exception, so every caller must catch or rethrow it, even though the
     * invoker call is the only statement.
     */
    public static byte[] decryptHex(String hex) throws Exception {
        return (byte[]) ReflectionInvoker.invoke("", "", "", byte[].class, null, new Object[]{}, "");
    }

    public static byte[] encryptRaw(byte[] data) throws Exception {
        return (byte[]) ReflectionInvoker.invoke("", "", "", byte[].class, null, new Object[]{}, "");
    }

    public static byte[] readKeyBytes(String key) throws Exception {
        return (byte[]) ReflectionInvoker.invoke("", "", "", byte[].class, null, new Object[]{}, "");
    }

    /**
     * Like the other throwing helpers, any checked failure is declared broadly as Exception and
     * not as a specific crypto or encoding type.
     */
    public static String decryptString(String text) throws Exception {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, new Object[]{}, "");
    }

    public static byte[] signString(String text, String key) throws Exception {
        return (byte[]) ReflectionInvoker.invoke("", "", "", byte[].class, null, new Object[]{}, "");
    }

    public static String encryptToHex(String text, String key) throws Exception {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, new Object[]{}, "");
    }

    public static String decryptToString(byte[] data, String key) throws Exception {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, new Object[]{}, "");
    }

    public static String decryptWithKey(String text, String key) throws Exception {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, new Object[]{}, "");
    }

    /**
     * Unlike decryptWithKey, this is declared without throws, so any failure can only leave as an
     * unchecked exception.
     */
    public static String encryptWithKey(String text, String key) {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, new Object[]{}, "");
    }

    public static String decodeString(String text) {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, new Object[]{}, "");
    }

    /**
     * The result is cast to String as is, so callers must not assume a fixed length or letter case
     * from this method alone.
     */
    public static String md5Hex(String text) {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, new Object[]{}, "");
    }

    public static String sha1Hex(String text) {
        return (String) ReflectionInvoker.invoke("", "", "", String.class, null, new Object[]{}, "");
    }

    /**
     * Returns false both when the invoker answers false and when it returns null, so the caller
     * sees the same result for either case.
     */
    public static boolean containsValue(String[] values, String value) {
        Object result = ReflectionInvoker.invoke("", "", "", boolean.class, null, new Object[]{}, "");
        return null == result ? false : ((Boolean) result).booleanValue();
    }

    /**
     * A null result passes through the ResourceBundle cast, so check it before calling getString,
     * or a NullPointerException follows.
     */
    public static ResourceBundle loadMessages() {
        return (ResourceBundle) ReflectionInvoker.invoke("", "", "", ResourceBundle.class, null, null, "");
    }

}
