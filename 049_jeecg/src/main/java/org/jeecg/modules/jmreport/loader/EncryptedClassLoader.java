/*
 * Loads classes whose bytecode is kept as encrypted resources. A request name carries two Base64
 * parts joined by "@!@": the first gives the class name, which is decoded and put under a fixed
 * package prefix, and the second names the resource that TemplateCrypto decrypts with a key read
 * from the template folder. Names without the separator make findClass return null instead of
 * throwing.
 */
package org.jeecg.modules.jmreport.loader;

import org.apache.commons.codec.binary.Base64;
import org.jeecg.modules.jmreport.security.TemplateCrypto;

public class EncryptedClassLoader extends ClassLoader{

  public EncryptedClassLoader() {
    // The parent is the loader of this class, so ordinary names resolve through it before
    // findClass is reached.
    super(EncryptedClassLoader.class.getClassLoader());
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    if(name == null || !name.contains("@!@")) {
      return null;
    }
    // Only the first two parts are used; any text after a second separator is ignored.
    String className = name.split("@!@")[0];
    name = name.split("@!@")[1];
    className = new String(Base64.decodeBase64(className));
    className = new String(Base64.decodeBase64("b3JnLmplZWNnLm1vZHVsZXMuam1yZXBvcnQu")) + className;

    // 判断是否已经加载
    Class<?> aClass = findLoadedClass(className);
    // Returning the class already defined by this loader avoids defining the same name twice,
    // which defineClass would reject.
    if (aClass != null) {
      return aClass;
    }
    name = new String(Base64.decodeBase64(name));
    byte[] bytes = TemplateCrypto.decryptResource(name,
            TemplateCrypto.readTemplateBytes(new String(Base64.decodeBase64("am1yZXBvcnQuZGVzcmVwb3J0LmNsc3BzX3BlbQ==")))
    );
    // decryptResource returns an empty array both for a missing resource and for a failed
    // decryption, so both cases end here.
    if (bytes == null || bytes.length == 0) {
      throw new ClassNotFoundException();
    }
    return defineClass(className, bytes, 0, bytes.length);
  }
}
