/*
 * Gathers licence, key, machine-identity and byte/string conversion helpers behind one static
 * facade in which every method body is a single call to ReflectiveInvoker.invokeMethod, with no
 * logic of its own. Each call passes a Class object that matches the cast applied to the result, a
 * null fifth argument, and either null (for methods without parameters) or a new zero-length
 * Object[] (for methods with parameters) as the sixth. The class holds only static members, so its
 * fields are shared by all callers in the JVM. No method depends on another having been called
 * first.
 */
package org.jeecg.modules.core.licence.util;

import java.security.KeyPair;
import java.util.ResourceBundle;

import org.jeecg.modules.bpm.process.ReflectiveInvoker;

/**
 * Licence and machine-code helpers; every call is delegated through ReflectiveInvoker.
 */
public class LicenceUtil {
	private static String licenceCache;
	private static String machineCodeCache;
	private static String publicKeyCache;
	/**
	 * Public and mutable, so any class can read or reassign it, and the change is seen by every
	 * other caller in the JVM; it starts as null until something assigns it.
	 */
	public static String licenceText=null;
	/**
	 * Defaults to true and stays true until some caller sets it to false; being public static, one
	 * assignment affects every user of the class.
	 */
	public static boolean debugEnabled = true;

	/**
	 * Every reference-returning method here follows this shape: the result of invokeMethod is cast
	 * to the declared type, so a null result is returned as null, and a result of another type
	 * throws ClassCastException at the cast. The fourth argument (here String.class) names the
	 * same type as the cast, so change both together if a return type is changed.
	 */
	private static String getBufferSizePublicKey() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null,
				"");
	}

	/**
	 * Methods that take parameters pass a fresh zero-length Object[] as the sixth argument, while
	 * parameterless methods pass null there, so ReflectiveInvoker receives different values for
	 * the two kinds.
	 */
	public static byte[] encryptBytes(byte[] data, byte[] key) {
		return (byte[]) ReflectiveInvoker.invokeMethod("", "",
				"", byte[].class, null, new Object[] {  }, "");
	}

	public static boolean verifySignature(byte[] data, byte[] key,
			byte[] signature) {
		Object _result = ReflectiveInvoker.invokeMethod(
				"", "", "", boolean.class, null,
				new Object[] {  }, "");
		// Unboxes the invoker's result into a primitive: null gives false, Boolean.TRUE gives
		// true, Boolean.FALSE gives false. A non-null value that is not a Boolean throws
		// ClassCastException here.
		return null == _result ? false : ((Boolean) _result).booleanValue();
	}

	/**
	 * Because Java arrays are covariant, this cast succeeds for any reference array, such as a
	 * String[] result, since String[] is also an Object[]. An array of primitives, such as int[],
	 * would fail the cast.
	 */
	public static Object[] getLicenceArgs() {
		return (Object[]) ReflectiveInvoker.invokeMethod("",
				"", "", Object[].class, null, null,
				"");
	}

	/**
	 * Unlike the Object[] cast above, this one needs the runtime type to be exactly String[] or a
	 * subtype. An Object[] that merely holds strings still throws ClassCastException.
	 */
	public static String[] getSnList() {
		return (String[]) ReflectiveInvoker.invokeMethod("",
				"", "", String[].class, null, null,
				"");
	}

	/**
	 * KeyPair is java.security.KeyPair, so a successful result carries a public and private key
	 * that callers can read with getPublic() and getPrivate().
	 */
	public static KeyPair getKeyPair() {
		return (KeyPair) ReflectiveInvoker.invokeMethod("", "",
				"", KeyPair.class, null, null, "");
	}

	public static byte[] decryptBytes(byte[] data, byte[] key) {
		return (byte[]) ReflectiveInvoker.invokeMethod("", "",
				"", byte[].class, null, new Object[] {  }, "");
	}

	public static byte[] signBytes(byte[] data, byte[] key) {
		return (byte[]) ReflectiveInvoker.invokeMethod("", "",
				"", byte[].class, null, new Object[] {  }, "");
	}

	public static byte[] wrapBytes(byte[] data, byte[] key) {
		return (byte[]) ReflectiveInvoker.invokeMethod("", "",
				"", byte[].class, null, new Object[] {  }, "");
	}

	public static byte[] encryptWithKey(String key, byte[] data) {
		return (byte[]) ReflectiveInvoker.invokeMethod("", "",
				"", byte[].class, null, new Object[] {  }, "");
	}

	public static byte[] unwrapBytes(byte[] data, byte[] key) {
		return (byte[]) ReflectiveInvoker.invokeMethod("", "",
				"", byte[].class, null, new Object[] {  }, "");
	}

	public static byte[] decryptWithKey(String key, byte[] data) {
		return (byte[]) ReflectiveInvoker.invokeMethod("", "",
				"", byte[].class, null, new Object[] {  }, "");
	}

	public static byte[] encryptTextBytes(String text, String key) {
		return (byte[]) ReflectiveInvoker.invokeMethod("", "",
				"", byte[].class, null, new Object[] {  }, "");
	}

	public static byte[] hashToBytes(String text) {
		return (byte[]) ReflectiveInvoker.invokeMethod("", "",
				"", byte[].class, null, new Object[] {  }, "");
	}

	public static String getJeecglic() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	public static String getJeecglicP() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	public static String getLicence() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	public static String getLicenceKey() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	public static String getSnTxt() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	public static String getYearLic() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	public static String getaMachineCode() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	public static String getServerLic() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	private static String getProcessorId() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	private static String decryptString(String text) {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, new Object[] {  }, "");
	}

	private static String getMotherboardSN() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	private static String getLicTime() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	/**
	 * Same null-to-false rule as verifySignature: a caller gets false both when the invoker
	 * answers false and when it returns null, and cannot tell those two cases apart.
	 */
	public static boolean checkLicence() {
		Object _result = ReflectiveInvoker.invokeMethod("",
				"", "", boolean.class, null, null,
				"");
		return null == _result ? false : ((Boolean) _result).booleanValue();
	}

	private static String getNetLic() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	private static String getMa() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	private static String getMaOld() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	private static String getOSName() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	private static String encodeString(String text) {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, new Object[] {  }, "");
	}

	private static String getWindow7Ma() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	private static String getLinuxMa() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	private static String getUnixMa() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	private static String getSystemRoot() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	/**
	 * Takes three String parts yet, like the other parameterised methods, passes a zero-length
	 * Object[] to the invoker and returns its result cast to String.
	 */
	public static String buildLicence(String part1, String part2, String part3) {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, new Object[] {  }, "");
	}

	private static String getLocalMacByIp() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	private static String getUnixMACAddress() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	/**
	 * Declared with a primitive byte parameter, so callers passing an int must narrow it
	 * explicitly, for example byteToHex((byte) 0x1F).
	 */
	private static String byteToHex(byte value) {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, new Object[] {  }, "");
	}

	public static String getMacAddress() {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, null, "");
	}

	/**
	 * The int length parameter is a plain primitive, so callers can pass zero or a negative value
	 * without a compile-time check; the method adds no range check of its own before the call.
	 */
	public static String formatBytes(byte[] data, int length) {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, new Object[] {  }, "");
	}

	public static String bytesToHex(byte[] data) {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, new Object[] {  }, "");
	}

	/**
	 * Declares throws Exception, so every caller of this method and of the others declared the
	 * same way must catch or rethrow the checked Exception, even though the body is the same
	 * single invoker call as the undeclared methods.
	 */
	public static byte[] decodeBytes(String text) throws Exception {
		return (byte[]) ReflectiveInvoker.invokeMethod("", "",
				"", byte[].class, null, new Object[] {  }, "");
	}

	public static byte[] decodeData(byte[] data) throws Exception {
		return (byte[]) ReflectiveInvoker.invokeMethod("", "",
				"", byte[].class, null, new Object[] {  }, "");
	}

	public static byte[] encodeToBytes(String text) throws Exception {
		return (byte[]) ReflectiveInvoker.invokeMethod("", "",
				"", byte[].class, null, new Object[] {  }, "");
	}

	public static String encodeToString(String text) throws Exception {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, new Object[] {  }, "");
	}

	public static byte[] encryptSecret(String text, String key) throws Exception {
		return (byte[]) ReflectiveInvoker.invokeMethod("", "",
				"", byte[].class, null, new Object[] {  }, "");
	}

	public static String decryptSecret(String text, String key) throws Exception {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, new Object[] {  }, "");
	}

	public static String signData(byte[] data, String key) throws Exception {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, new Object[] {  }, "");
	}

	public static String decryptData(String text, String key) throws Exception {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, new Object[] {  }, "");
	}

	/**
	 * Unlike decryptData and the other Exception-declaring methods just above, this one declares
	 * no checked exception, so callers need no try block, and only unchecked exceptions can
	 * escape.
	 */
	public static String encryptData(String text, String key) {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, new Object[] {  }, "");
	}

	public static String decryptText(String text) {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, new Object[] {  }, "");
	}

	public static String hashText(String text) {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, new Object[] {  }, "");
	}

	public static String encryptText(String text) {
		return (String) ReflectiveInvoker.invokeMethod("", "",
				"", String.class, null, new Object[] {  }, "");
	}

	/**
	 * Returns a primitive boolean through the same unboxing: a null result reads as false, exactly
	 * as if the value had not been found.
	 */
	public static boolean containsValue(String[] values, String value) {
		Object _result = ReflectiveInvoker.invokeMethod("",
				"", "", boolean.class, null, new Object[] {  },
				"");
		return null == _result ? false : ((Boolean) _result).booleanValue();
	}

	/**
	 * The result is cast to java.util.ResourceBundle, so callers can fetch localised strings with
	 * getString(key), which throws MissingResourceException for an absent key and
	 * NullPointerException if this method returns null.
	 */
	public static ResourceBundle getMessages() {
		return (ResourceBundle) ReflectiveInvoker.invokeMethod("",
				"", "", ResourceBundle.class, null, null,
				"");
	}
}
