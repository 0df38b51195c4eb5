/*
 * Defines classes from bytes decrypted by SecureResourceLoader, for names shaped
 * "encodedName@!@encodedResource". Both parts are Base64. The decoded name gets a fixed decoded
 * prefix, and a class already defined under that name is reused. Otherwise the named resource is
 * decrypted and defined.
 */
package org.jeecg.modules.jmreport.classloader;

import org.apache.commons.codec.binary.Base64;
import org.jeecg.modules.jmreport.secure.SecureResourceLoader;

@SuppressWarnings("unchecked")
public class EncryptedClassLoader extends ClassLoader {

	public EncryptedClassLoader(){
		super(EncryptedClassLoader.class.getClassLoader());
	}

	@Override
	protected Class<?> findClass(String className) throws ClassNotFoundException {

		// Names without the separator give null rather than an exception.
		if(className ==null || !className.contains("@!@")){
			return null;
		}
		Class clz;

		String[] split = className.split("@!@");
		className = new String(Base64.decodeBase64(split[0]));
		className = new String(Base64.decodeBase64("b3JnLmplZWNnLm1vZHVsZXMuam1yZXBvcnQu"))+ className;
		clz = findLoadedClass(className);

		if(clz != null){
			return clz;
		}

		byte[] classData = SecureResourceLoader.decryptResource(new String(Base64.decodeBase64(split[1])),SecureResourceLoader.readTemplateBytes(new String(Base64.decodeBase64("am1yZXBvcnQuZGVzcmVwb3J0LmNsc3BzX3BlbQ=="))));

		// A failed decrypt arrives as an empty array and ends as ClassNotFoundException.
		if(classData!=null && classData.length != 0){
			clz = defineClass(className, classData, 0 , classData.length);
		}else {
			throw new ClassNotFoundException();
		}
		return clz;
	}
}
