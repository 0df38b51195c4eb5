/*
 * Exposes licence, machine-identity, key and text operations as static methods, and each one
 * forwards its arguments to ReflectionInvoker.invoke along with the same two string constants, a
 * target method name and the result type it expects. Apart from boxing a few primitive arguments
 * and casting the reply, no method does any work of its own. A null reply therefore reaches
 * callers unchanged, except in the boolean methods, which turn null into false. Many methods share
 * short target names such as a, b or c, so for those calls only the argument list and the expected
 * type tell them apart. No call order is enforced, and no method reads or writes the static
 * fields.
 */
package org.jeecg.modules.licence.util;

import java.security.KeyPair;
import java.util.ResourceBundle;

import org.jeecg.modules.drag.controller.ReflectionInvoker;

// Every method delegates to the implementation resolved through ReflectionInvoker.
public class LicenseHelper {
    
	private static String licenceCode = null;

	private static String licenceDigest = null;
	
	private static String licenceValue = null;
	
	/**
	 * Public and mutable, so any class can set or read it; no method of this class touches it.
	 */
	public static String licenceFile = null;

	/**
	 * Starts as true and is public, so it reads as valid until some other class assigns false;
	 * nothing in this class changes it.
	 */
	public static boolean licenceValid = true;

	/**
	 * Asks the target named getBufferSizePublicKey for a String and returns it as given, null
	 * included.
	 */
	private static String getBufferSizePublicKey() {
		String bufferSize = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
									   "b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
									   "getBufferSizePublicKey",
									   String.class,null,null);
		return bufferSize;	
	}

	/**
	 * Sends the two arrays to target a in the order received and expects a byte[]. Other methods
	 * here also call a, and only their argument lists and result types set them apart.
	 */
	public static byte[] transformBytes(byte[] secretKey, byte[] key) {
		byte[] desKey = (byte[]) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"a",
										byte[].class,
										null,
										secretKey,
										key);
		return desKey;
	}

	/**
	 * Sends three byte arrays to target a and reads the reply as a boolean. joinLicence also sends
	 * three arguments to a, but as Strings.
	 */
	public static boolean verifyBytes(byte[] argOne, byte[] argTwo, byte[] argThree) {
		Object isVerified = ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"a",
										boolean.class,
										null,
										argOne,argTwo,argThree);
		// A null reply means not verified. Returning early avoids the NullPointerException that
		// unboxing null would cause.
		if (null == isVerified) {
			return false;
		} else {
			// The reply must be a Boolean for this cast to succeed; any other type throws
			// ClassCastException.
			return (boolean) isVerified;
		}
	}


	/**
	 * Calls target a with no arguments and expects an Object[]. A null reply comes back as null,
	 * so callers must check it before indexing.
	 */
	public static Object[] loadLicenceParts() {
		Object[] parts = (Object[]) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"a",
										Object[].class,
										null,
										null);
		return parts;
	}

	/**
	 * Uses the same no-argument pattern under target b and expects a String[]; a null reply is
	 * returned as null.
	 */
	public static String[] loadLicenceLines() {
		String[] lines = (String[]) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"b",
										String[].class,
										null,
										null);
		return lines;
	}
	
	/**
	 * Target c with no arguments yields a java.security.KeyPair. The cast throws
	 * ClassCastException if the reply is of another type.
	 */
	public static KeyPair createKeyPair() {
		KeyPair keyPair = (KeyPair) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"c",
										KeyPair.class,
										null,
										null);
		
		return keyPair;
	}

	/**
	 * decryptBytes, encryptBytes and signBytes each pass two byte arrays in order and differ only
	 * in target name: b, c and d.
	 */
	public static byte[] decryptBytes(byte[] bytesArgOne, byte[] bytesArgTwo) {
		byte[] bytesResult = (byte[]) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"b",
										byte[].class,
										null,
										bytesArgOne,
										bytesArgTwo);
		return bytesResult;
	}

	/**
	 * Both arrays are passed in the given order; swapping them sends different data in each
	 * position.
	 */
	public static byte[] encryptBytes(byte[] encryptedTransformed, byte[] bytes) {
		byte[] encrypted = (byte[]) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"c",
										byte[].class,
										null,
										encryptedTransformed,bytes);
		return encrypted;
	}

	public static byte[] signBytes(byte[] bytes, byte[] signatureBytes) {
		byte[] sign = (byte[]) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"d",
										byte[].class,
										null,
										bytes,signatureBytes);
		
		return sign;
	}

	/**
	 * Sends a String followed by a byte array. Under target a, this argument shape separates it
	 * from transformBytes (two arrays) and verifyBytes (three arrays).
	 */
	public static byte[] digestText(String text, byte[] timeBytes) {
		byte[] texts = (byte[]) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"a",
										byte[].class,
										null,
										text,timeBytes);
		return texts;
	}
	
	/**
	 * Sends two byte arrays to target e and returns the byte[] reply, or null.
	 */
	public static byte[] wrapBytes(byte[] first, byte[] second) {
		byte[] bytesResult = (byte[]) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"e",
										byte[].class,
										null,
										first,second);
		return bytesResult;
	}
	
	/**
	 * Pairs a String with a byte array under target b, the same name decryptBytes uses with two
	 * byte arrays.
	 */
	public static byte[] decodeText(String text, byte[] bytesOne) {
		byte[] bytesResult = (byte[]) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"b",
										byte[].class,
										null,
										text,bytesOne);
		return bytesResult;
	}
	
	/**
	 * Both arguments are Strings, which is what separates this call from digestText, which also
	 * uses target a but with a String and a byte array.
	 */
	public static byte[] encodeTextBytes(String textString, String privateKey) {
		byte[] encoded = (byte[]) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"a",
										byte[].class,
										null,
										textString,privateKey);      
		return encoded;
	}
	
	/**
	 * Sends a single String to target a and expects a byte[]; of the a calls here, only this one
	 * and containsLine's neighbour shapes differ by argument count.
	 */
	public static byte[] toBytes(String text) {
		byte[] converted = (byte[]) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"a",
										byte[].class,
										null,
										text);      
		return converted;		
	}

	/**
	 * This getter and the others down to getServerLic pass no arguments and name the target after
	 * the Java method itself, returning the String reply or null.
	 */
	public static String getJeecglic() {
		String jeecglic = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getJeecglic",
										String.class,
										null,
										null);
		return jeecglic;
	}

	public static String getJeecglicP() {
		String jeecglicP = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getJeecglicP",
										String.class,
										null,
										null);
		return jeecglicP;
	}

	public static String getLicence() {
		String licence = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getLicence",
										String.class,
										null,
										null);
		return licence;
	}

	/**
	 * Like the other getters, this returns whatever String the target gives, with no trimming or
	 * checks.
	 */
	public static String getLicenceKey(){
		String key = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getLicenceKey",
										String.class,
										null,
										null);
		return key;
		
		
	}

	public static String getSnTxt() {
		String snTxt = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getSnTxt",
										String.class,
										null,
										null);
		return snTxt;
		
	}

	public static String getYearLic() {
		String yearLic = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getYearLic",
										String.class,
										null,
										null);
		return yearLic;
		
	}

	/**
	 * The target name keeps the same spelling as this method, lowercase a included.
	 */
	public static String getaMachineCode() {
		String aMacCode = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getaMachineCode",
										String.class,
										null,
										null);
		return aMacCode;
	}

	public static String getServerLic() {
		String sLic = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getServerLic",
										String.class,
										null,
										null);
		return sLic;
	}

	
	
	/**
	 * Each private getter-style method below, from getProcessorId to getUnixMACAddress, follows
	 * the same rule: no arguments, and a target name equal to the Java method name.
	 */
	private static String getProcessorId() {
		String pid = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getProcessorId",
										String.class,
										null,
										null);
		return pid;
	}
	
	/**
	 * Unlike the getters, this sends one String to the short target name h.
	 */
	private static String hashText(String text) {
		String hashed = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"h",
										String.class,
										null,
										text);
		return hashed;
	}
	
	private static String getMotherboardSN() {
		String mSN = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getMotherboardSN",
										String.class,
										null,
										null);
		return mSN;
		
	}
	
	private static String getLicTime() {
		String licTime = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getLicTime",
										String.class,
										null,
										null);
		return licTime;		
	}
	
	
	
	/**
	 * Calls target d with no arguments and expects a boolean. signBytes and hexToText also use d,
	 * but their argument lists differ.
	 */
	public static boolean isValidLicence() {
			Object verifyDate = ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"d",
										boolean.class,
										null,
										null);
			// Null means not valid, so callers never get an unboxing NullPointerException from
			// this method.
			if(null==verifyDate) {
				return false;
			}
		// A non-null reply must be a Boolean for this unboxing cast to succeed.
		return (boolean) verifyDate;
	}
    private static String getNetLic() {
    	String nLic = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getNetLic",
										String.class,
										null,
										null);
		return nLic;
    	
    }
    
    private static String getMa() {
    	String ma = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getMa",
										String.class,
										null,
										null);
		return ma;
    	
    }
    
    private static String getMaOld() {
        String maOld = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getMaOld",
										String.class,
										null,
										null);
        return maOld;
    }

    private static String getOSName() {
        String osName = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getOSName",
										String.class,
										null,
										null);
        return osName;
    }
    
    /**
     * Sends one String to target i and returns the reply as given.
     */
    private static String normalizeText(String text) {
        String normalized = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"i",
										String.class,
										null,
										text);
        return normalized;
    }
    
    private static String getWindow7Ma() {
        String window7Ma = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getWindow7Ma",
										String.class,
										null,
										null);
        return window7Ma;
    }
    
    private static String getLinuxMa() {
        String linuxMa = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getLinuxMa",
										String.class,
										null,
										null);
        return linuxMa;
    }
    
    /**
     * Same pattern as getLinuxMa and getWindow7Ma, each under its own target name.
     */
    private static String getUnixMa() {       
        String mac = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getUnixMa",
										String.class,
										null,
										null);
		return mac;                                            
    }
    
    private static String getSystemRoot() {
        String systemRoot = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getSystemRoot",
										String.class,
										null,
										null);
        return systemRoot;
    }

    /**
     * Sends three Strings to target a. verifyBytes also sends three arguments to a, but byte
     * arrays, so only the types tell the two apart.
     */
    public static String joinLicence(String argOne, String argTwo, String argThree) {
        String refstr = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"a",
										String.class,
										null,
										argOne,argTwo,argThree);
		return refstr;                                                    
    }
    
    private static String getLocalMacByIp() {
        String str = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getLocalMacByIp",
										String.class,
										null,
										null);
        return str;
    }
    
    private static String getUnixMACAddress() {
        String str = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getUnixMACAddress",
										String.class,
										null,
										null);
        return str;
    }
    
    /**
     * The primitive byte is wrapped in a Byte object before it is passed; for b = 0x0F the target
     * receives Byte 15.
     */
    private static String byteToHex(byte b) {
        String hex = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"a",
										String.class,
										null,
										new Byte(b));
        return hex;
    }

    /**
     * Public, unlike the other MAC-related getters, but it follows the same no-argument pattern.
     */
    public static String getMacAddress() {
        String mca = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"getMacAddress",
										String.class,
										null,
										null);
		return mca;                                                
    }
   
    /**
     * The int offset is boxed into an Integer after the array, so the target receives (byte[],
     * Integer); with offset 3, it gets Integer 3.
     */
    public static String formatBytes(byte[] argOne, int offset) {
        String formatted = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"a",
										String.class,
										null,
										argOne,new Integer(offset));
        return formatted;
    }
    
    /**
     * Unlike the methods that pass arrays directly, this places the lone byte array inside a new
     * one-element Object[].
     */
    public static String bytesToString(byte[] bytes) {
        String byteStr = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"a",
										String.class,
										null,
										new Object[]{bytes});
		return byteStr;                                                
    }

    /**
     * Declares throws Exception, so callers must handle it, even though methods in this class
     * without that clause make the same kind of invoke call.
     */
    public static byte[] decodeHex(String text) throws Exception {
    	byte[] hex = (byte[]) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"b",
										byte[].class,
										null,
										text);
		return hex;                                                    
    }
    
    /**
     * Wraps the byte array in a one-element Object[] as bytesToString does, but under target b and
     * with a byte[] result.
     */
    public static byte[] decodeBytes(byte[] text) throws Exception {
    	byte[] texts = (byte[]) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"b",
										byte[].class,
										null,
										new Object[]{text});
		return texts;        
    }

    /**
     * Sends one String to target c and expects a byte[].
     */
    public static byte[] encodeHex(String text) throws Exception {
    	byte[] texts = (byte[]) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"c",
										byte[].class,
										null,
										text);
		return texts;  
        
    }

    /**
     * Sends one String to target d and expects a String.
     */
    public static String hexToText(String text) throws Exception {
    	String hexToText = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"d",
										String.class,
										null,
										text);
		return hexToText; 
        
    }
    

    /**
     * Sends two Strings to target b and expects a byte[].
     */
    public static byte[] sealText(String argOne, String argTwo) throws Exception {
    	byte[] sealText = (byte[]) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"b",
										byte[].class,
										null,
										argOne,argTwo);
		return sealText; 
    }

    /**
     * encryptText and decryptText both send two Strings and expect a String back; they differ only
     * in target name, c here and d there.
     */
    public static String encryptText(String text, String key) throws Exception {
        String eText = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"c",
										String.class,
										null,
										text,key);
		return eText;                                                        
    }

    /**
     * Sends a byte array followed by a String to target a and expects a String.
     */
    public static String hashBytesWithKey(byte[] text, String key) throws Exception {
        String hashStr= (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"a",
										String.class,
										null,
										text,key);
		return hashStr;                                                        
    }
    
    public static String decryptText(String argOne, String argTwo) throws Exception {
        String decText = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"d",
										String.class,
										null,
										argOne,argTwo);
		return decText;                                                        

    }

    /**
     * Sends two Strings to target e. trimText also uses e, but with a single String.
     */
    public static String signText(String inputString,String privatePem) {
    	String sText= (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"e",
										String.class,
										null,inputString,privatePem);
		return sText;                                                          
    }
    
    public static String trimText(String content) {
        String trimmed = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"e",
										String.class,
										null,
										content);
        return trimmed;
    }
    
    /**
     * upperText and lowerText each send one String, to targets f and g.
     */
    public static String upperText(String content) {
        String upper = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"f",
										String.class,
										null,
										content);
        return upper;
    }
    
    public static String lowerText(String inputString) {
        String lower = (String) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"g",
										String.class,
										null,
										inputString);
        return lower;
    }

    /**
     * Sends the String[] and the String, in that order, to target a and reads back a boolean.
     */
    public static boolean containsLine(String[] text, String line) {
        Object contained = ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"a",
										boolean.class,
										null,
										text,line);
        // A null reply means the line is not contained, rather than an unboxing failure.
        if (null == contained) {
            return false;
        }
        return (boolean) contained;
    }
    
    
    /**
     * Target e with no arguments, expecting a ResourceBundle; a null reply passes through
     * unchanged.
     */
    public static ResourceBundle loadBundle() {
		ResourceBundle loadBundle = (ResourceBundle) ReflectionInvoker.invoke("OGZ0Pbx3Z9NgGJG3EPRpJQTkMnM6EIZrBnheXPMvUIe=",
										"b3JnLmplZWNnLm1vZHVsZXMuYS5hLmIuYkpjbA==",
										"e",
										ResourceBundle.class,
										null,null);
		return loadBundle;                                                        
    }
    

}
