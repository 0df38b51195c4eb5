/*
 * Defines classes whose bytecode is stored encrypted as classpath resources. A requested name
 * containing "@!@" carries two Base64 parts: the first becomes the class-name suffix after a fixed
 * decoded prefix, and the second names the encrypted resource. CryptoUtils decrypts that resource
 * with a key read from another template resource.
 */
package org.jeecg.modules.jmreport.plugin.loader;

import org.apache.commons.codec.binary.Base64;
import org.jeecg.modules.jmreport.plugin.utils.CryptoUtils;

/**
 * 负责加载插件的加密类
 */
public class EncryptedClassLoader extends ClassLoader {

    public EncryptedClassLoader(){
        // The loader of this class becomes the parent, so standard delegation tries it before
        // findClass runs.
        super(EncryptedClassLoader.class.getClassLoader());
    }

    @Override
    protected Class<?> findClass(String className) throws ClassNotFoundException {
        if (className != null && className.contains("@!@")) {
            String[] split = className.split("@!@");
            className = new String(Base64.decodeBase64(split[0]));
            className = new String(Base64.decodeBase64("b3JnLmplZWNnLm1vZHVsZXMuam1yZXBvcnQu")) + className;
            // Returning an already defined class avoids defining the same name twice, which would
            // throw LinkageError.
            Class clz = findLoadedClass(className);

            if (clz != null) {
                return clz;
            }
            byte[] classData = CryptoUtils.readAndDecrypt(new String(Base64.decodeBase64(split[1])), CryptoUtils.readTemplateBytes(new String(Base64.decodeBase64("am1yZXBvcnQuZGVzcmVwb3J0LmNsc3BzX3BlbQ=="))));
            if (classData != null && classData.length != 0) {
                clz = defineClass(className, classData, 0, classData.length);
                return clz;

            } else {
                throw new ClassNotFoundException();
            }
        }
        // Names without the separator are not handled here and yield null.
        return null;
    }


}
