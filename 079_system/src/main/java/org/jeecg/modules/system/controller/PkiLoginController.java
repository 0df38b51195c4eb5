/*
 * Handles a header-token single sign-on login. It reads two tokens from request headers and has
 * `PKILogin` validate them, then fetches the user token, the person and the organisation from it.
 * The person's ID card number is used to find a local `SysUser`. A deleted or frozen account stops
 * the request with an exception. If no active account exists, one is created with a random
 * password, the `"bary01"` role and a link to the organisation. Any account without roles gets
 * that role. Finally a JWT is signed, cached in Redis, and the browser is redirected to the
 * configured URL with the token appended.
 */
package org.jeecg.modules.system.controller;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.PasswordUtil;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.TokenExpireUtils;
import org.jeecg.common.util.UUIDGenerator;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.base.service.BaseCommonService;
import org.jeecg.modules.system.entity.SysRole;
import org.jeecg.modules.system.entity.SysUser;
import org.jeecg.modules.system.entity.SysUserDepart;
import org.jeecg.modules.system.entity.SysUserRole;
import org.jeecg.modules.system.mapper.SysRoleMapper;
import org.jeecg.modules.system.mapper.SysUserDepartMapper;
import org.jeecg.modules.system.mapper.SysUserMapper;
import org.jeecg.modules.system.mapper.SysUserRoleMapper;
import org.jeecg.modules.system.service.ISysUserService;
import org.jeecg.modules.system.util.PKILogin;
import org.jeecg.modules.system.vo.OrgVo;
import org.jeecg.modules.system.vo.PersonVo;
import org.jeecg.modules.system.vo.UserTokenVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/protal")
public class PkiLoginController{
    private static final Logger log = LoggerFactory.getLogger(PkiLoginController.class);

    /**
     * One shared generator, reused by `randomPassword` for the initial password of every account
     * this controller creates.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    @Resource
    private ISysUserService sysUserService;

    @Resource
    private RedisUtil redisUtil;

    @Resource
    private SysUserMapper sysUserMapper;

    @Resource
    private SysRoleMapper sysRoleMapper;

    @Resource
    private SysUserRoleMapper sysUserRoleMapper;

    @Resource
    private BaseCommonService baseCommonService;

    @Resource
    private SysUserDepartMapper sysUserDepartMapper;

    @Resource
    private PKILogin pkiLogin;

    /**
     * The token is concatenated straight onto this value, so it must end with the query-parameter
     * prefix; with the default, token `abc` gives `/pkiLogin?token=abc`.
     */
    @Value("${pki.redirectUrl:/pkiLogin?token=}")
    private String redirectUrl;
    /**
     * PKI 登录入口：校验请求头中的令牌，必要时创建用户，生成token后跳转
     * @param request
     * @param response
     */
    @RequestMapping("/login")
    public  void pkiLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String appToken = request.getHeader("RZZX-APPTOKEN");
        String userToken = request.getHeader("RZZX-USERTOKEN");
        // Token values are masked: the log shows `***` when a header is present and an empty
        // string when it is not.
        log.info("===============pkiLogin========appToken：{}，userToken：{}",StringUtils.isNotEmpty(appToken) ? "***" : "",StringUtils.isNotEmpty(userToken) ? "***" : "");
        // header没有值，直接返回
        if (StringUtils.isEmpty(appToken) && StringUtils.isEmpty(userToken)) {
            // The request ends only when both headers are empty; if just one is present, the flow
            // continues to validation.
            return ;
        }

        // An empty validation result also ends the request here, before any user lookup.
        String validateusertoken = pkiLogin.validateusertoken(appToken, userToken);
        if (StringUtils.isEmpty(validateusertoken)){
            return;
        }
        // 通过PKI系统获取用户信息
        UserTokenVo userTokenVo = pkiLogin.queryusertoken(userToken);
        // The person is looked up by the id from the user token, and the organisation by the
        // token's org code with an empty first argument.
        PersonVo person = pkiLogin.queryPerson(userTokenVo.getId());
        OrgVo orgVo = pkiLogin.queryorg("", userTokenVo.getOrgCode());

        // 删除状态
        SysUser sysUserByDelete = sysUserMapper.selectOne(Wrappers.lambdaQuery(SysUser.class)
                .eq(SysUser::getCardNo,person.getIdcard())
                .eq(SysUser::getDelFlag,CommonConstant.DEL_FLAG_1));
        // `checkArgument` throws `IllegalArgumentException` with this message when a deleted
        // record shares the card number. Deleted records are checked before frozen ones, so an ID
        // card with both is reported as deleted.
        Preconditions.checkArgument(ObjectUtil.isEmpty(sysUserByDelete),"当前身份证号的用户已被删除，请联系管理员");

        // 冻结状态
        SysUser sysUserByStatus = sysUserMapper.selectOne(Wrappers.lambdaQuery(SysUser.class)
                .eq(SysUser::getCardNo,person.getIdcard())
                .eq(SysUser::getStatus,CommonConstant.USER_FREEZE)
                .eq(SysUser::getDelFlag,CommonConstant.DEL_FLAG_0));
        // Only not-deleted records count here, so a frozen account that was later deleted is
        // caught by the previous check instead.
        Preconditions.checkArgument(ObjectUtil.isEmpty(sysUserByStatus),"当前身份证号的用户已被冻结，请联系管理员");

        // 通过身份证查询账号是否已存在
        SysUser sysUser = sysUserMapper.selectOne(Wrappers.lambdaQuery(SysUser.class)
                .eq(SysUser::getCardNo,person.getIdcard())
                .eq(SysUser::getStatus,CommonConstant.USER_UNFREEZE)
                .eq(SysUser::getDelFlag,CommonConstant.DEL_FLAG_0));
        // 如果查不到就创建一个
        if (null==sysUser){
            // This branch is reached only when no active, not-deleted account has this card
            // number.
            sysUser = new SysUser();
            //-------------------------用户账号信息保存------------------------------------------
            String userid = UUIDGenerator.generate();
            String salt = oConvertUtils.randomGen(8);
            String username = person.getPositionCode();
            // The password is hashed from the username, a fresh random password and the salt; the
            // plain random password is not kept anywhere in this method.
            String passwordEncode = PasswordUtil.encrypt(username, randomPassword(), salt);
            //主键id
            sysUser.setId(userid);
            //盐
            sysUser.setSalt(salt);
            //账号名称
            sysUser.setUsername(username);
            //密码
            sysUser.setPassword(passwordEncode);
            //真实名字
            sysUser.setRealname(person.getUserName());
            //岗位职务代码
            sysUser.setWorkNo(person.getDutyCode());
            //身份证
            sysUser.setCardNo(person.getIdcard());
            //状态：未冻结
            sysUser.setStatus(CommonConstant.USER_UNFREEZE);
            //删除标记
            sysUser.setDelFlag(CommonConstant.DEL_FLAG_0);
            //机构编码
            sysUser.setOrgCode(person.getOrgCode());
            //电话
            sysUser.setPhone(person.getMobile());

            sysUser.setCreateTime(new Date());
            LambdaQueryWrapper<SysRole> sysRoleQueryWrapper= new LambdaQueryWrapper<>();
            // 角色编码
            sysRoleQueryWrapper.eq(SysRole::getRoleCode,"bary01");
            // 获取系统定义的常量用户角色
            SysRole sysRole = sysRoleMapper.selectOne(sysRoleQueryWrapper);

            // The new user is saved together with the role id found above; the same role code is
            // used again below for role-less accounts.
            sysUserService.addUserWithRole(sysUser, sysRole.getId());

            // The department link uses the id of the organisation returned by `queryorg`, not the
            // person's org code stored on the user.
            SysUserDepart sysUserDepart = new SysUserDepart(sysUser.getId(),orgVo.getId());
            sysUserDepartMapper.insert(sysUserDepart);

            baseCommonService.addLog("PKI添加用户，username： " + sysUser.getUsername(), 2, 2);
        }

        // 查询用户角色
        List<String> roles = sysUserRoleMapper.getRolesByUserName(sysUser.getUsername());
        log.info("-------通过数据库读取用户拥有的角色Rules------username： " + sysUser.getUsername() + ",Roles size: " + (roles == null ? 0 : roles.size()));
        // This runs for found and newly created accounts alike, and adds the default role only
        // when the username has no roles at all.
        if (CollUtil.isEmpty(roles)){
            // 角色为空，分配默认角色
            LambdaQueryWrapper<SysRole> sysRoleQueryWrapper= new LambdaQueryWrapper<>();
            // 角色编码
            sysRoleQueryWrapper.eq(SysRole::getRoleCode,"bary01");
            // 获取系统定义的常量用户角色
            SysRole sysRole = sysRoleMapper.selectOne(sysRoleQueryWrapper);

            SysUserRole userRole = new SysUserRole(sysUser.getId(),sysRole.getId());
            sysUserRoleMapper.insert(userRole);
        }

        // 生成token
        String token = saveToken(sysUser);
        // 跳转
        response.sendRedirect(redirectUrl+token);

    }

    /**
     * 保存用户token
     * @param user
     * @return token
     */
    private String saveToken(SysUser user) {
        // The JWT is signed with the username and the stored password hash, so a later password
        // change affects verification of this token.
        String token = JwtUtil.sign(user.getUsername(), user.getPassword());
        // 设置token缓存有效时间
        redisUtil.set("prefix_user_token_" + token, token);
        // The cache entry lives twice as long as `TokenExpireUtils.queryTokenExpire()` returns; a
        // value of 3600 gives an expiry of 7200.
        redisUtil.expire("prefix_user_token_" + token, TokenExpireUtils.queryTokenExpire()*2L);
        return token;
    }

    /**
     * 生成随机初始密码
     * @return 密码
     */
    private static String randomPassword() {
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters (24 × 8 / 6), so padding
        // never appears.
        byte[] bytes = new byte[24];
        SECURE_RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }


}
