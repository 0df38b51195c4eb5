/*
 * Authenticates the tokens that JwtFilter logs in and builds the authorization data used by
 * annotated controller methods. doGetAuthenticationInfo passes the token to
 * checkUserTokenIsEffect, which calls TokenUtils.checkToken and turns its JeecgBootException into
 * Shiro's AuthenticationException so that JwtFilter can read the message. The returned LoginUser
 * becomes the principal that doGetAuthorizationInfo later reads to load roles and permissions from
 * the database. checkUserTokenIsEffectHanHaiAccount validates member tokens against the cache and
 * the member table, and doGetAuthenticationInfo does not call it.
 */
package org.jeecg.config.shiro;

import java.util.HashSet;
import java.util.Set;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.modules.common.login.ApiLoginService;
import org.jeecg.modules.hanhai.hanHaiMember.entity.HanHaiMember;
import org.jeecg.modules.hanhai.hanHaiMember.service.IHanHaiMemberService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Checks a request's token ({@link TokenUtils#checkToken}: cached at log-in, signed with the
 * user's password, not expired, of a user who exists and is not frozen). The user's roles and
 * permissions (sys_permission.perms of the roles) authorize the routes.
 */
@Component
public class ShiroRealm extends AuthorizingRealm {

    private final ISysBaseAPI sysBaseAPI;
    private final RedisUtil redisUtil;
    private final JdbcTemplate jdbc;

    public ShiroRealm(@Lazy ISysBaseAPI sysBaseAPI, @Lazy RedisUtil redisUtil, @Lazy JdbcTemplate jdbc) {
        this.sysBaseAPI = sysBaseAPI;
        this.redisUtil = redisUtil;
        this.jdbc = jdbc;
    }

    @Override
    public boolean supports(AuthenticationToken token) {
        // Limits this realm to JwtToken; Shiro's login fails for any other token type.
        return token instanceof JwtToken;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken auth) throws AuthenticationException {
        String token = (String) auth.getCredentials();
        // The principal is the LoginUser and the credentials are the token itself; the default
        // matcher compares the token with itself, so the real check happens in
        // checkUserTokenIsEffect.
        return new SimpleAuthenticationInfo(checkUserTokenIsEffect(token), token, getName());
    }

    /** The user of a valid token (see {@link TokenUtils#checkToken}); an AuthenticationException for any other. */
    public LoginUser checkUserTokenIsEffect(String token) throws AuthenticationException {
        try {
            return TokenUtils.checkToken(token, sysBaseAPI, redisUtil);
        } catch (JeecgBootException e) {
            // Rewrapped so that JwtFilter's catch of AuthenticationException receives the message
            // and puts it in the 401 body.
            throw new AuthenticationException(e.getMessage());
        }
    }

    // --- members of the WeChat official account (005_jeecg org.jeecg.modules.common.login.ApiLoginService)
    @Autowired
    @Lazy
    private IHanHaiMemberService hanHaiMemberService;

    /** The member of a token that ApiLoginService issued (cached, signed, not expired); an AuthenticationException for any other. */
    public HanHaiMember checkUserTokenIsEffectHanHaiAccount(String token) throws AuthenticationException {
        // The member id comes from the token's username claim, and the token must also be cached
        // under PREFIX_MEMBER_TOKEN plus the token itself; if either is missing, member stays null
        // and the check below throws.
        String memberId = token == null ? null : JwtUtil.getUsername(token);
        HanHaiMember member = memberId == null || !redisUtil.hasKey(ApiLoginService.PREFIX_MEMBER_TOKEN + token)
                ? null : hanHaiMemberService.getById(memberId);
        // The signature is verified against the member id and the member's official openid.
        if (member == null || !JwtUtil.verify(token, memberId, member.getOfficialOpenid())) {
            throw new AuthenticationException("Token失效，请重新登录!");
        }
        return member;
    }
    // ---

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // The LoginUser that doGetAuthenticationInfo set as the principal.
        LoginUser user = (LoginUser) principals.getPrimaryPrincipal();
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        info.setRoles(new HashSet<>(sysBaseAPI.getRolesByUserId(user.getId())));
        Set<String> permissions = new HashSet<>();
        for (String perms : jdbc.queryForList("select p.perms from sys_permission p join sys_role_permission rp on rp.permission_id = p.id"
                + " join sys_user_role ur on ur.role_id = rp.role_id where ur.user_id = ? and p.perms is not null", String.class, user.getId())) {
            // A perms value such as "user:add, user:edit," yields user:add and user:edit; blank
            // pieces are dropped, and the set merges codes that several roles share.
            for (String perm : perms.split(",")) {
                if (!perm.trim().isEmpty()) {
                    permissions.add(perm.trim());
                }
            }
        }
        info.setStringPermissions(permissions);
        return info;
    }
}
