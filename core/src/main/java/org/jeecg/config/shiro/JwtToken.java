/*
 * Carries the raw token string to ShiroRealm, which accepts only this type; the principal and the
 * credentials are the same string.
 */
package org.jeecg.config.shiro;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * The log-in token of a request, as Shiro's credentials.
 */
public class JwtToken implements AuthenticationToken {

    private static final long serialVersionUID = 1L;

    private final String token;

    public JwtToken(String token) {
        this.token = token;
    }

    @Override
    public Object getPrincipal() {
        return token;
    }

    @Override
    public Object getCredentials() {
        return token;
    }
}
