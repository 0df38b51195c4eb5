/*
 * Supplies an Apache HttpClient TrustStrategy whose verdict on a certificate chain comes from
 * ReflectionInvoker.invoke, called with this instance as target.
 */
package org.jeecg.modules.drag.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.hc.core5.ssl.TrustStrategy;
import org.jeecg.modules.drag.controller.ReflectionInvoker;

class DomainUrlUtil$1 implements TrustStrategy {
    @Override
    public boolean isTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        Object o = ReflectionInvoker.invoke("Y2IyZWI5MDEyYmFjYTY5ZjEyMmM0YjZjNWNjODZmODc=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmFKY2wkMQ==", "isTrusted", boolean.class, this, x509Certificates, s);
        // A null result counts as false, leaving the chain to normal verification.
        return null == o ? false : ((Boolean) o);
    }
}
