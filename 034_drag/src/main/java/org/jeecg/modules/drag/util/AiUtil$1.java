/*
 * Supplies an Apache HttpCore TrustStrategy whose certificate-trust answer is fetched through
 * DynamicInvoker.invokeMethod.
 */
package org.jeecg.modules.drag.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.hc.core5.ssl.TrustStrategy;
import org.jeecg.modules.drag.controller.DynamicInvoker;

// the trust decision is made by a dynamically loaded implementation
class AiUtil$1 implements TrustStrategy {

    public boolean isTrusted(final X509Certificate[] x509Certificates, final String authType) throws CertificateException {
        Object result = DynamicInvoker.invokeMethod("ODg1NTQ5MDY3Nzk4NGQ4ZDZjNzI5NDNiZTA1ZDFiOTE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmFKY2wkMQ==",
            "isTrusted", boolean.class, this, x509Certificates, authType);
        // A null result yields false, so the chain is then not trusted.
        return null == result ? false : ((Boolean) result).booleanValue();
    }

}
