/*
 * Exposes static licence-related entry points that do no work of their own: each one passes two
 * fixed identifier strings, a member name, the expected return class and an argument array to
 * ClassMethodInvoker.invokeMethod, then casts whatever comes back to its declared return type. No
 * wrapper reads or writes another wrapper's state or requires a call order, so ordering, caching
 * and failure behaviour all come from the invoker and whatever it reaches. Boolean wrappers turn a
 * null result into false, and void wrappers discard the result. A few static fields sit beside the
 * wrappers as mutable class-level state shared by every user of the class.
 */
package org.jeecg.modules.online.low.licence;

import java.security.KeyPair;

import org.jeecg.modules.online.low.controller.ClassMethodInvoker;

/**
 * Every method forwards to the implementation loaded at runtime, looked up by method name.
 */
public class LicenceHelper {

    /**
     * getSnTxt passes its own name as the member name and no arguments; the result is cast to
     * String, so a null result passes through as null, while a non-String result would throw
     * ClassCastException here, in the caller.
     */
    public static String getSnTxt(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getSnTxt", java.lang.String.class, null, (java.lang.Object[]) null); }


    /**
     * Same shape as getSnTxt with "getYearLic" as the member name; the two identifier strings are
     * identical in every wrapper here, so only the name and arguments vary.
     */
    public static String getYearLic(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getYearLic", java.lang.String.class, null, (java.lang.Object[]) null); }


    /**
     * Member name "getServerLic", no arguments, String result.
     */
    public static String getServerLic(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getServerLic", java.lang.String.class, null, (java.lang.Object[]) null); }


    /**
     * Member name "getLicence", no arguments; the result is returned as is, with no trimming or
     * null check.
     */
    public static String getLicence(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getLicence", java.lang.String.class, null, (java.lang.Object[]) null); }


    public static String getLicenceKey(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getLicenceKey", java.lang.String.class, null, (java.lang.Object[]) null); }


    /**
     * Member name "getJeecglic"; the next wrapper differs only by a trailing "P" in the name, so a
     * typo here would silently reach a different member.
     */
    public static String getJeecglic(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getJeecglic", java.lang.String.class, null, (java.lang.Object[]) null); }


    public static String getJeecglicP(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getJeecglicP", java.lang.String.class, null, (java.lang.Object[]) null); }


    /**
     * Public, like the wrappers above it; the wrappers from here down to getUnixMACAddress are
     * private and reachable only from inside this class.
     */
    public static String getaMachineCode(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getaMachineCode", java.lang.String.class, null, (java.lang.Object[]) null); }


    private static String getBufferSizePublicKey(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getBufferSizePublicKey", java.lang.String.class, null, (java.lang.Object[]) null); }


    private static String getProcessorId(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getProcessorId", java.lang.String.class, null, (java.lang.Object[]) null); }


    /**
     * lookup asks for "i", not its own name, and wraps name in a one-element array, so a null name
     * still travels as an array holding null rather than as no arguments.
     */
    private static String lookup(java.lang.String name){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "i", java.lang.String.class, null, new java.lang.Object[]{name}); }


    private static String getMotherboardSN(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getMotherboardSN", java.lang.String.class, null, (java.lang.Object[]) null); }


    private static String getLicTime(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getLicTime", java.lang.String.class, null, (java.lang.Object[]) null); }


    private static String getNetLic(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getNetLic", java.lang.String.class, null, (java.lang.Object[]) null); }


    private static String getMa(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getMa", java.lang.String.class, null, (java.lang.Object[]) null); }


    private static String getMaOld(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getMaOld", java.lang.String.class, null, (java.lang.Object[]) null); }


    private static String getOSName(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getOSName", java.lang.String.class, null, (java.lang.Object[]) null); }


    /**
     * extract asks for member "j" with text as the single argument and expects a String back.
     */
    private static String extract(java.lang.String text){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "j", java.lang.String.class, null, new java.lang.Object[]{text}); }


    private static String getWindow7Ma(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getWindow7Ma", java.lang.String.class, null, (java.lang.Object[]) null); }


    private static String getLinuxMa(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getLinuxMa", java.lang.String.class, null, (java.lang.Object[]) null); }


    private static String getUnixMa(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getUnixMa", java.lang.String.class, null, (java.lang.Object[]) null); }


    private static String getSystemRoot(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getSystemRoot", java.lang.String.class, null, (java.lang.Object[]) null); }


    private static String getLocalMacByIp(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getLocalMacByIp", java.lang.String.class, null, (java.lang.Object[]) null); }


    private static String getUnixMACAddress(){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getUnixMACAddress", java.lang.String.class, null, (java.lang.Object[]) null); }


    /**
     * The byte parameter is autoboxed to Byte when placed in the Object array; the member name is
     * "a", shared with many other wrappers.
     */
    private static String formatByte(byte value){ return (String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "a", java.lang.String.class, null, new java.lang.Object[]{value}); }


    /**
     * Member "a" is also used by formatByte, toBytesFromTexts, process, verify, buildKey,
     * convert(String, byte[]), both toHexString forms, encodeText, containsName and getParams, so
     * those wrappers differ only in the count and classes of the arguments they pass and the
     * return class they expect.
     */
    public static byte[] toBytes(java.lang.String hexText){ return (byte[]) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "a", byte[].class, null, new java.lang.Object[]{hexText}); }


    /**
     * Argument order is kept as declared, hex first and otherHex second; swapping the arguments at
     * a call site changes what is sent.
     */
    public static byte[] toBytesFromTexts(java.lang.String hex, java.lang.String otherHex){ return (byte[]) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "a", byte[].class, null, new java.lang.Object[]{hex, otherHex}); }


    /**
     * Same member name and argument count as toBytesFromTexts, but here both arguments are byte
     * arrays, in the order pubBytes then seBytes.
     */
    public static byte[] process(byte[] pubBytes, byte[] seBytes){ return (byte[]) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "a", byte[].class, null, new java.lang.Object[]{pubBytes, seBytes}); }


    /**
     * The result arrives as Object; null maps to false and anything else is cast to Boolean and
     * unboxed, so a non-Boolean result throws ClassCastException. For example, if the invoker
     * returns null, verify returns false, and a caller cannot tell that apart from a rejected
     * signature.
     */
    public static boolean verify(byte[] data, byte[] key, byte[] signature){ Object result = ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "a", boolean.class, null, new java.lang.Object[]{data, key, signature}); return null == result ? false : ((Boolean) result).booleanValue(); }


    /**
     * getNames asks for "b" with no arguments and expects a String array; the returned array goes
     * straight to the caller.
     */
    public static String[] getNames(){ return (String[]) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "b", String[].class, null, (java.lang.Object[]) null); }


    /**
     * Member "c", no arguments, cast to java.security.KeyPair.
     */
    public static KeyPair generateKeyPair(){ return (KeyPair) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "c", KeyPair.class, null, (java.lang.Object[]) null); }


    /**
     * Member "b" is shared with getNames, revert, store, wrapBytes and decodeBytes; this form
     * sends two byte arrays, lhs first.
     */
    public static byte[] wrap(byte[] lhs, byte[] rhs){ return (byte[]) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "b", byte[].class, null, new java.lang.Object[]{lhs, rhs}); }


    /**
     * Member "c" is shared with generateKeyPair, readBytes and encryptText; this form sends two
     * byte arrays in the order first, second.
     */
    public static byte[] derive(byte[] first, byte[] second){ return (byte[]) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "c", byte[].class, null, new java.lang.Object[]{first, second}); }


    /**
     * Member "d" is shared with isLicensed, loadBytes and decryptText; seBytes goes first, encSE
     * second.
     */
    public static byte[] unwrap(byte[] seBytes, byte[] encSE){ return (byte[]) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "d", byte[].class, null, new java.lang.Object[]{seBytes, encSE}); }


    /**
     * Three Strings go to member "a" in declared order and a String comes back.
     */
    public static java.lang.String buildKey(java.lang.String first, java.lang.String second, java.lang.String third){ return (java.lang.String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "a", java.lang.String.class, null, new java.lang.Object[]{first, second, third}); }


    /**
     * This convert overload reaches member "a", while the byte-array overload further down reaches
     * "e", so the two Java overloads end up at different names.
     */
    public static byte[] convert(java.lang.String key, byte[] sy){ return (byte[]) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "a", byte[].class, null, new java.lang.Object[]{key, sy}); }


    /**
     * Sends the same argument classes as convert(String, byte[]), a String then a byte array, but
     * names member "b" instead of "a".
     */
    public static byte[] revert(java.lang.String key, byte[] data){ return (byte[]) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "b", byte[].class, null, new java.lang.Object[]{key, data}); }


    /**
     * Member "d" with no arguments; as in verify, a null result becomes false, so any path where
     * the invoker yields null reads as not licensed.
     */
    public static boolean isLicensed(){ Object result = ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "d", boolean.class, null, (java.lang.Object[]) null); return null == result ? false : ((Boolean) result).booleanValue(); }


    /**
     * void.class is passed as the expected type and whatever invokeMethod returns is dropped; the
     * licence String is the only argument.
     */
    public static void store(java.lang.String licence){ ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "b", void.class, null, new java.lang.Object[]{licence}); }


    /**
     * Member "e" with no arguments and nothing returned to the caller.
     */
    public static void reset(){ ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "e", void.class, null, (java.lang.Object[]) null); }


    /**
     * Two byte arrays go to member "e", ciphertext first and miText second.
     */
    public static byte[] convert(byte[] ciphertext, byte[] miText){ return (byte[]) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "e", byte[].class, null, new java.lang.Object[]{ciphertext, miText}); }


    /**
     * Uses its own name as the member name, like the hardware-related private wrappers above.
     */
    public static java.lang.String getMacAddress(){ return (java.lang.String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "getMacAddress", java.lang.String.class, null, (java.lang.Object[]) null); }


    /**
     * The int index is autoboxed to Integer in the argument array, which is what sets this call
     * apart from the one-argument form below, since both use member "a".
     */
    public static java.lang.String toHexString(byte[] input, int index){ return (java.lang.String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "a", java.lang.String.class, null, new java.lang.Object[]{input, index}); }


    /**
     * One-argument form of toHexString; it shares member "a" with the two-argument form and
     * differs only by argument count.
     */
    public static java.lang.String toHexString(byte[] input){ return (java.lang.String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "a", java.lang.String.class, null, new java.lang.Object[]{input}); }


    /**
     * The throws Exception clause forces callers to handle or declare Exception; nothing here
     * catches anything, so whatever invokeMethod throws reaches the caller directly.
     */
    public static byte[] readBytes(java.lang.String filePath) throws Exception { return (byte[]) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "c", byte[].class, null, new java.lang.Object[]{filePath}); }


    /**
     * Member "b" with a single byte array; the checked Exception is declared, as in the
     * neighbouring file-path wrappers.
     */
    public static byte[] wrapBytes(byte[] target) throws Exception { return (byte[]) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "b", byte[].class, null, new java.lang.Object[]{target}); }


    /**
     * Member "d" with path as the only argument, byte array result.
     */
    public static byte[] loadBytes(java.lang.String path) throws Exception { return (byte[]) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "d", byte[].class, null, new java.lang.Object[]{path}); }


    /**
     * Member "e" with path, String result; it sends the same argument as loadBytes but names a
     * different member.
     */
    public static java.lang.String loadText(java.lang.String path) throws Exception { return (java.lang.String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "e", java.lang.String.class, null, new java.lang.Object[]{path}); }


    /**
     * txt then path go to member "b", and the result is cast to a byte array.
     */
    public static byte[] decodeBytes(java.lang.String txt, java.lang.String path) throws Exception { return (byte[]) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "b", byte[].class, null, new java.lang.Object[]{txt, path}); }


    /**
     * licence then path go to member "c", String result.
     */
    public static java.lang.String encryptText(java.lang.String licence, java.lang.String path) throws Exception { return (java.lang.String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "c", java.lang.String.class, null, new java.lang.Object[]{licence, path}); }


    /**
     * Byte array first, String second, member "a"; the argument classes are the reverse of
     * convert(String, byte[]).
     */
    public static java.lang.String encodeText(byte[] txt, java.lang.String licence) throws Exception { return (java.lang.String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "a", java.lang.String.class, null, new java.lang.Object[]{txt, licence}); }


    /**
     * input then key go to member "d", String result.
     */
    public static java.lang.String decryptText(java.lang.String input, java.lang.String key) throws Exception { return (java.lang.String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "d", java.lang.String.class, null, new java.lang.Object[]{input, key}); }


    /**
     * Unlike the wrappers just above, there is no throws clause here, so callers need not handle
     * Exception; txt then filepath go to member "e".
     */
    public static java.lang.String mixText(java.lang.String txt, java.lang.String filepath){ return (java.lang.String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "e", java.lang.String.class, null, new java.lang.Object[]{txt, filepath}); }


    /**
     * Single String to member "f"; getBundle uses the same name with no arguments.
     */
    public static java.lang.String reverseText(java.lang.String txt){ return (java.lang.String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "f", java.lang.String.class, null, new java.lang.Object[]{txt}); }


    /**
     * Single String to member "g".
     */
    public static java.lang.String encodeBase(java.lang.String txt){ return (java.lang.String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "g", java.lang.String.class, null, new java.lang.Object[]{txt}); }


    /**
     * Single String to member "h".
     */
    public static java.lang.String trimText(java.lang.String text2){ return (java.lang.String) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "h", java.lang.String.class, null, new java.lang.Object[]{text2}); }


    /**
     * The String array is one element of the Object array, not spread out, so the invoker receives
     * two arguments; a null result becomes false as in verify.
     */
    public static boolean containsName(String[] names, String name){ Object result = ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "a", boolean.class, null, new java.lang.Object[]{names, name}); return null == result ? false : ((Boolean) result).booleanValue(); }


    /**
     * Member "f" with no arguments, cast to java.util.ResourceBundle.
     */
    public static java.util.ResourceBundle getBundle(){ return (java.util.ResourceBundle) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "f", java.util.ResourceBundle.class, null, (java.lang.Object[]) null); }






    /**
     * Public, static and starting true; any class can reassign it, and the new value is seen by
     * every user of this class in the same class loader.
     */
    public static boolean enabled = true;




















    /**
     * Private and starting null; no wrapper above reads or writes it.
     */
    private static String licenceKey = null;







    /**
     * No initializer, so Java gives it null until it is assigned.
     */
    private static String serverCode;
    private static String machineId = null;

    /**
     * Public and mutable with a default of null; any code can overwrite it.
     */
    public static String licenceText;


    /**
     * Package-private, so only classes in this package can reach it; it starts null.
     */
    static String[] ignoredNames = null;










    /**
     * Member "a" with no arguments and an Object array result; the array comes back to the caller
     * as returned.
     */
    public static Object[] getParams(){ return (Object[]) ClassMethodInvoker.invokeMethod("ZWJbWHK7TTL0AjT7BYLwQZZoV1KnMOX9ZVCkLiQxOrz=","b3BcFjluZETxMz9aFLGpONRkd06zcG8hSovbwx6cMktBL4r=", "a", java.lang.Object[].class, null, (java.lang.Object[]) null); }


}
