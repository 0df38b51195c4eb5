/*
 * Defines classes from encrypted classpath resources, using EncryptedTemplateLoader to read and
 * decrypt the bytes. A name of the form "A@!@B@!@C" is split into three parts. A is the Base64
 * class name. B, Base64-decoded, names the encrypted resource. C names the resource whose bytes
 * serve as the RSA public key. The parent is the loader of this class, so under normal delegation
 * findClass is reached only for names the parent cannot load.
 */
package org.jeecg.modules.template;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.apache.commons.codec.binary.Base64;

public class EncodedClassLoader extends ClassLoader {
    public EncodedClassLoader() {

        super(EncodedClassLoader.class.getClassLoader());

    }


    @Override
    protected Class<?> findClass(String className) throws ClassNotFoundException {
        // 类名由三段以 @!@ 分隔，首段为Base64编码的类名
        if(null!= className && className.contains("@!@")){
            String[] split = className.split("@!@");
            // Exactly three parts are required; "a@!@b" or a name with four parts fails here.
            if(split.length != 3){
                throw new ClassNotFoundException(className);
            }
            String clzName = split[0];

            className = new String(Base64.decodeBase64(clzName));

            // Reuses a class this loader already defined, because calling defineClass a second
            // time for the same name throws LinkageError.
            Class clz = this.findLoadedClass(className);
            if (clz == null) {
                String passFile =  split[1];
                passFile = new String(Base64.decodeBase64(passFile));
                String resFile = split[2];
                byte[] data = EncryptedTemplateLoader.readAndDecrypt(passFile, EncryptedTemplateLoader.readResource(resFile));
                // readAndDecrypt returns an empty array when the resource is empty or decryption
                // fails, and that case is reported as not found.
                if(null == data || data.length == 0 ){
                    throw new ClassNotFoundException();
                }
                clz = this.defineClass( className, data, 0, data.length );
            }
            return clz;
        }

        // Names without the separator return null instead of throwing ClassNotFoundException.
        return null;
    }

    void describeClass( Class<?> clazz ) {
        Constructor[] constructors = clazz.getConstructors();
        for ( Constructor constructor : constructors ) {
            StringBuilder sb = new StringBuilder();
            sb.append( "\t- " );
            Type[] parameterTypes = constructor.getGenericParameterTypes();
            for ( int i = 0; i < parameterTypes.length; i++ ) {
                if ( i > 0 ) {
                    sb.append( ", " );
                }
                // Requires every constructor parameter to be a parameterized type; for any other
                // parameter type this cast throws ClassCastException.
                ParameterizedType type = (ParameterizedType) parameterTypes[i];
                sb.append( type.getRawType().getTypeName() );
            }
        }
        Field[] fields = clazz.getDeclaredFields();
        for ( Field field : fields ) {
        }
        Method[] methods = clazz.getMethods();
        for ( Method method : methods ) {
        }
    }

}
