/*
 * Loads classes whose bytes are stored encrypted in classpath resources and defines them at
 * runtime. A class is requested under a composite name made of two Base64 parts joined by "@!@".
 * The first part gives the class name, and the second names the encrypted resource, which is
 * decrypted with a public key read from another resource.
 */
package org.jeecg.modules.jmreport.plugin.loader;

import org.apache.commons.codec.binary.Base64;
import org.jeecg.modules.jmreport.plugin.utils.ResourceCryptoUtils;

public class PluginClassLoader extends ClassLoader {

    /**
     * Delegating to the loader of this class means ordinary names resolve through the parent, and
     * findClass is reached only for names the parent cannot find.
     */
    public PluginClassLoader() {
        super(PluginClassLoader.class.getClassLoader());
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        if (name != null && name.contains("@!@")) {
            String[] split = name.split("@!@");
            // The decoded first part is appended to a fixed package prefix, so callers pass only
            // the tail of the class name.
            String aliasName = new String(Base64.decodeBase64(split[0]));
            aliasName = new String(Base64.decodeBase64("b3JnLmplZWNnLm1vZHVsZXMuam1yZXBvcnQu")) + aliasName;
            // Returning the already defined class matters because a second defineClass call for
            // the same name would throw LinkageError.
            Class<?> pluginClass = findLoadedClass(aliasName);
            if (pluginClass != null) {
                return pluginClass;
            }
            String alias = new String(Base64.decodeBase64(split[1]));

            String keyResourceName = "am1yZXBvcnQuZGVzcmVwb3J0LmNsc3BzX3BlbQ==";
            byte[] publicKey = ResourceCryptoUtils.readResource(new String(Base64.decodeBase64(keyResourceName)));
            byte[] classData = ResourceCryptoUtils.decryptResourceWithPublicKey(alias, publicKey);
            // decryptResourceWithPublicKey returns an empty array, not null, both when the
            // resource is missing and when decryption fails.
            if (classData == null || classData.length == 0) {
                throw new ClassNotFoundException();
            }
            return defineClass(aliasName, classData, 0, classData.length);
        }

        return null;
    }


}
