/*
 * Exposes licence, machine-identity and crypto helper calls as static wrappers that hold no logic
 * of their own. Each method forwards to ReflectionInvoker.invoke with the same two leading string
 * arguments, a target method name, the Class of the expected result, null, and either null or an
 * Object array of its parameters. It then casts what comes back to its declared return type. The
 * methods share no state and need no call order among themselves, so each call stands on its own.
 */
package org.jeecg.modules.online.desform.util;

import java.security.KeyPair;
import java.util.ResourceBundle;
import org.jeecg.modules.drag.controller.ReflectionInvoker;

/**
 * Every method delegates to the reflectively loaded implementation, looked up by method name.
 */
public class LicenceGuard {

    /**
     * Initialised from Boolean.TRUE, which auto-unboxes to the primitive true when the class is
     * loaded. Being public, static and non-final, any class can overwrite it.
     */
    public static boolean licenceValid = Boolean.TRUE;
    public static String licenceValue;
    private static String cachedLicence;
    private static String cachedMacAddress;
    private static String cachedMachineCode;
    /**
     * Starts as null rather than as an empty array, so code that reads it must check for null
     * before taking its length.
     */
    static String[] licenceParts = null;

    /**
     * Passes null instead of an argument array because no parameters are forwarded. The result is
     * cast to String, so a result of another type raises ClassCastException here, while a null
     * result is returned as null.
     */
    private static String getBufferSizePublicKey() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getBufferSizePublicKey", String.class, null, null);
    }

    /**
     * The target name "a" is also passed by several other wrappers in this class. In the call they
     * differ only in the contents and length of the argument array, which here holds two byte
     * arrays.
     */
    public static byte[] transformBytes(byte[] input, byte[] key) {
        return (byte[]) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "a", byte[].class, null, new Object[]{input, key});
    }

    /**
     * invoke returns an Object, so the boolean arrives boxed. The null check turns a null result
     * into false instead of letting unboxing throw NullPointerException. For example, null gives
     * false and Boolean.TRUE gives true.
     */
    public static boolean verifySignature(byte[] payload, byte[] secretKey, byte[] exclusionSet) {
        Object obj = ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "a", boolean.class, null, new Object[]{payload, secretKey, exclusionSet});
        return null == obj ? false : (Boolean) obj;
    }

    /**
     * Returns the Object[] result as it comes back, without a further check. A null result reaches
     * the caller as null.
     */
    public static Object[] fetchObjects() {
        return (Object[]) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "a", Object[].class, null, null);
    }

    /**
     * Follows the pattern of fetchObjects but uses target name "b" and a String[] result. A null
     * result passes through unchanged, so callers that iterate over it need a null check.
     */
    public static String[] getSerialParts() {
        return (String[]) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "b", String[].class, null, null);
    }

    /**
     * The cast to java.security.KeyPair requires the result to be a KeyPair or a subclass. Any
     * other type throws ClassCastException in this wrapper, not in the target.
     */
    public static KeyPair generateKeyPair() {
        return (KeyPair) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "c", KeyPair.class, null, null);
    }

    /**
     * The two arrays go in the order keyBytes, then iv. Nothing tags them by name, so swapping
     * them here would change what the target receives.
     */
    public static byte[] encryptBlock(byte[] keyBytes, byte[] iv) {
        return (byte[]) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "b", byte[].class, null, new Object[]{keyBytes, iv});
    }

    /**
     * Target name "c" is also used by generateKeyPair, readKeyFile and decryptText. In the call
     * they differ only in the argument array, which is two byte arrays here.
     */
    public static byte[] signData(byte[] data, byte[] signature) {
        return (byte[]) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "c", byte[].class, null, new Object[]{data, signature});
    }

    /**
     * first and second are placed by reference into the Object array, so this wrapper makes no
     * copy of either one.
     */
    public static byte[] hashBlock(byte[] first, byte[] second) {
        return (byte[]) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "d", byte[].class, null, new Object[]{first, second});
    }

    /**
     * decryptWithKey and encryptWithKey send the same parameter types, a String then a byte array,
     * and differ only in target name: "a" here and "b" in encryptWithKey.
     */
    public static byte[] decryptWithKey(String alg, byte[] key) {
        return (byte[]) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "a", byte[].class, null, new Object[]{alg, key});
    }

    /**
     * Target name "e", with payload sent before wrappingKey.
     */
    public static byte[] unwrapKey(byte[] payload, byte[] wrappingKey) {
        return (byte[]) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "e", byte[].class, null, new Object[]{payload, wrappingKey});
    }

    public static byte[] encryptWithKey(String alg, byte[] key) {
        return (byte[]) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "b", byte[].class, null, new Object[]{alg, key});
    }

    /**
     * Sends two Strings in the order password, lengthKeyPattern. The target name "a" matches
     * decryptWithKey, whose second element is a byte array instead.
     */
    public static byte[] deriveKey(String password, String lengthKeyPattern) {
        return (byte[]) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "a", byte[].class, null, new Object[]{password, lengthKeyPattern});
    }

    /**
     * Wraps the single String in a one-element array. A null argument still produces a one-element
     * array holding null, which differs from the null array that the no-argument wrappers pass.
     */
    public static byte[] decodeHex(String base64EncodedString) {
        return (byte[]) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "a", byte[].class, null, new Object[]{base64EncodedString});
    }

    /**
     * From here through getServerLic, each getter passes its own Java method name as the target
     * name and sends no arguments. Renaming the Java method leaves the call unchanged, but editing
     * the string literal changes what is invoked.
     */
    public static String getJeecglic() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getJeecglic", String.class, null, null);
    }

    public static String getJeecglicP() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getJeecglicP", String.class, null, null);
    }

    public static String getLicence() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getLicence", String.class, null, null);
    }

    public static String getLicenceKey() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getLicenceKey", String.class, null, null);
    }

    public static String getSnTxt() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getSnTxt", String.class, null, null);
    }

    public static String getYearLic() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getYearLic", String.class, null, null);
    }

    public static String getaMachineCode() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getaMachineCode", String.class, null, null);
    }

    public static String getServerLic() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getServerLic", String.class, null, null);
    }

    /**
     * Private, so only code inside this class can reach it. The target name string matches the
     * Java method name.
     */
    private static String getProcessorId() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getProcessorId", String.class, null, null);
    }

    /**
     * Target "i" with one String argument; no other wrapper in this class uses that name.
     */
    private static String decodeText(String text) {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "i", String.class, null, new Object[]{text});
    }

    private static String getMotherboardSN() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getMotherboardSN", String.class, null, null);
    }

    private static String getLicTime() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getLicTime", String.class, null, null);
    }

    /**
     * Uses the same null-to-false rule as verifySignature, so a null result is reported as false
     * rather than throwing during unboxing.
     */
    public static boolean isLicenced() {
        Object obj = ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "d", boolean.class, null, null);
        return null == obj ? false : (Boolean) obj;
    }

    private static String getNetLic() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getNetLic", String.class, null, null);
    }

    private static String getMa() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getMa", String.class, null, null);
    }

    private static String getMaOld() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getMaOld", String.class, null, null);
    }

    private static String getOSName() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getOSName", String.class, null, null);
    }

    /**
     * Target "j" with one String; this is the only use of that name in the class.
     */
    private static String trimText(String text) {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "j", String.class, null, new Object[]{text});
    }

    private static String getWindow7Ma() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getWindow7Ma", String.class, null, null);
    }

    private static String getLinuxMa() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getLinuxMa", String.class, null, null);
    }

    private static String getUnixMa() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getUnixMa", String.class, null, null);
    }

    private static String getSystemRoot() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getSystemRoot", String.class, null, null);
    }

    /**
     * Forwards three Strings in the order machineCode, key, prefix. It is the only wrapper here
     * that sends three String arguments.
     */
    public static String buildLicence(String machineCode, String key, String prefix) {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "a", String.class, null, new Object[]{machineCode, key, prefix});
    }

    private static String getLocalMacByIp() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getLocalMacByIp", String.class, null, null);
    }

    private static String getUnixMACAddress() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getUnixMACAddress", String.class, null, null);
    }

    /**
     * The byte parameter is auto-boxed to Byte when placed in the Object array. For example,
     * (byte) 0x0F travels as Byte.valueOf((byte) 15).
     */
    private static String byteToHex(byte num) {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "a", String.class, null, new Object[]{num});
    }

    /**
     * void.class is passed as the expected type and the value returned by invoke is discarded.
     * Callers see the outcome only through whatever state the target changes.
     */
    public static void storeLicence(String dataToStore) {
        ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "b", void.class, null, new Object[]{dataToStore});
    }

    /**
     * Like storeLicence it ignores the result, but it sends null instead of an argument array
     * because no parameters are forwarded.
     */
    public static void clearLicence() {
        ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "e", void.class, null, null);
    }

    public static String getMacAddress() {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "getMacAddress", String.class, null, null);
    }

    /**
     * maxFractionDigits is boxed to Integer inside the argument array. For example, passing 2
     * sends Integer.valueOf(2) after the byte array.
     */
    public static String formatBytes(byte[] fileSize, int maxFractionDigits) {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "a", String.class, null, new Object[]{fileSize, maxFractionDigits});
    }

    public static String bytesToString(byte[] stringBytes) {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "a", String.class, null, new Object[]{stringBytes});
    }

    /**
     * Declared to throw Exception, so callers must catch or rethrow a checked exception even
     * though the body only forwards and casts.
     */
    public static byte[] readKeyFile(String base64PrivateKey) throws Exception {
        return (byte[]) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "c", byte[].class, null, new Object[]{base64PrivateKey});
    }

    public static byte[] decryptPayload(byte[] encryptedData) throws Exception {
        return (byte[]) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "b", byte[].class, null, new Object[]{encryptedData});
    }

    /**
     * Target "d" with one String. isLicenced, hashBlock and verifyText also use "d", each with a
     * different argument array.
     */
    public static byte[] readPublicKey(String publicKeyFilePath) throws Exception {
        return (byte[]) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "d", byte[].class, null, new Object[]{publicKeyFilePath});
    }

    public static String encodeBase64(String text) throws Exception {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "e", String.class, null, new Object[]{text});
    }

    /**
     * Sends strKey before strData. decryptText below keeps the same key-first order with keyData
     * and encryptedData.
     */
    public static byte[] encryptText(String strKey, String strData) throws Exception {
        return (byte[]) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "b", byte[].class, null, new Object[]{strKey, strData});
    }

    public static String decryptText(String keyData, String encryptedData) throws Exception {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "c", String.class, null, new Object[]{keyData, encryptedData});
    }

    /**
     * Unlike encryptText, the data array comes first here and the key String second.
     */
    public static String signText(byte[] dataToEncrypt, String privateKey) throws Exception {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "a", String.class, null, new Object[]{dataToEncrypt, privateKey});
    }

    /**
     * Sends two Strings to target "d" and returns the result cast to String.
     */
    public static String verifyText(String encodedContent, String certificateBase64) throws Exception {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "d", String.class, null, new Object[]{encodedContent, certificateBase64});
    }

    /**
     * Not declared to throw, unlike the wrappers just above it, so callers need no try block or
     * throws clause.
     */
    public static String hashText(String text, String algorithm) {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "e", String.class, null, new Object[]{text, algorithm});
    }

    /**
     * digest, toHex and toBase64 each send one String, to targets "f", "g" and "h" respectively.
     */
    public static String digest(String certData) {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "f", String.class, null, new Object[]{certData});
    }

    public static String toHex(String md5) {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "g", String.class, null, new Object[]{md5});
    }

    public static String toBase64(String m5dWithSalt) {
        return (String) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "h", String.class, null, new Object[]{m5dWithSalt});
    }

    /**
     * The whole serialNumbers array becomes one element of the argument array, so two parameters
     * are sent, a String[] and a String, and the array is not spread out. A null result becomes
     * false.
     */
    public static boolean containsValue(String[] serialNumbers, String serial) {
        Object obj = ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "a", boolean.class, null, new Object[]{serialNumbers, serial});
        return null == obj ? false : (Boolean) obj;
    }

    /**
     * Casts the result to java.util.ResourceBundle. Target "f" is also used by digest, which sends
     * a one-String array instead of null.
     */
    public static ResourceBundle loadBundle() {
        return (ResourceBundle) ReflectionInvoker.invoke("YjboZMgaOVSeUhByNtUyMUO4GOZ7WEosZPNgRUMjFNG=", "b3GvTsohLOZbHg4hNVKdKEIdh89vzE7pXyRvg5Tmvl9hoKZxzU7nHtUv", "f", ResourceBundle.class, null, null);
    }
}
