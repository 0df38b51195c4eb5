/*
 * Binds users to terminal login methods and looks those bindings up, storing one TerminalLogin row
 * per binding whose featureId points to a face or finger feature record. A face binding (type "1")
 * uploads the request's file through CommonController and asks BaqFaceXyrClient for a feature
 * value. That value is cached in the Redis hash FACEDATABASE and stored in a FaceDatabase row
 * before the TerminalLogin row is inserted or repointed. Rebinding and unbinding remove the old
 * face record from both the table and the hash, or mark the old finger record deleted with a
 * higher version.
 */
package org.jeecg.modules.system.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.modules.system.client.BaqFaceXyrClient;
import org.jeecg.modules.system.controller.CommonController;
import org.jeecg.modules.system.controller.LoginController;
import org.jeecg.modules.system.entity.FaceDatabase;
import org.jeecg.modules.system.entity.FingerDatabase;
import org.jeecg.modules.system.entity.TerminalLogin;
import org.jeecg.modules.system.mapper.FaceDatabaseMapper;
import org.jeecg.modules.system.mapper.FingerDatabaseMapper;
import org.jeecg.modules.system.mapper.TerminalMapper;
import org.jeecg.modules.system.service.ITerminalService;
import org.jeecg.modules.system.vo.BindingUserVo;
import org.jeecg.modules.system.vo.TerminalLogReq;
import org.jeecg.modules.system.vo.TerminalLogVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * @Description: 绑定用户
 */
@Service
@Slf4j
@RefreshScope
public class TerminalServiceImpl extends ServiceImpl<TerminalMapper, TerminalLogin> implements ITerminalService {
    @Resource
    private TerminalMapper terminalMapper;
    @Resource
    private FaceDatabaseMapper faceDatabaseMapper;
    @Resource
    private FingerDatabaseMapper fingerDatabaseMapper;
    @Resource
    private CommonController commonController;
    @Autowired
    private RedisUtil redisUtil;
    @Resource
    private BaqFaceXyrClient baqFaceXyrClient;

    /**
     * Key of the Redis hash that maps a FaceDatabase sid to its feature value; bindingUser adds
     * entries, while rebinding and unbindingUser remove them, so the hash follows the face table.
     */
    private final static String FACEDATABASE = "FACEDATABASE";

    /**
     * 查询用户绑定情况
     */
    @Override
    public BindingUserVo findUser(String userName) {

        // One existence check per login type; the remind text below labels "1" as face, "2" as
        // fingerprint and "3" as IC card.
        boolean faceFlag = terminalMapper.exists(Wrappers.lambdaQuery(TerminalLogin.class)
                .eq(TerminalLogin::getUserName, userName).eq(TerminalLogin::getLoginType, "1"));

        boolean fingerprintFlag = terminalMapper.exists(Wrappers.lambdaQuery(TerminalLogin.class)
                .eq(TerminalLogin::getUserName, userName).eq(TerminalLogin::getLoginType, "2"));

        boolean ICFlag = terminalMapper.exists(Wrappers.lambdaQuery(TerminalLogin.class)
                .eq(TerminalLogin::getUserName, userName).eq(TerminalLogin::getLoginType, "3"));

        BindingUserVo bindingUserVo = new BindingUserVo();
        if (!faceFlag && !fingerprintFlag && !ICFlag) {
            bindingUserVo.setRemind("该用户没有绑定！");
            return bindingUserVo;
        }

        // Labels are appended in a fixed order, so a user with face and IC card bindings gets
        // "该用户已绑定： 人脸识别 IC卡识别".
        String str = "该用户已绑定：";

        if (faceFlag) {
            str += " 人脸识别";
        }
        if (fingerprintFlag) {
            str += " 指纹识别";

            // Only fingerprint bindings load their feature records, by passing every type "2"
            // featureId to selectBatchIds.
            List<TerminalLogin> terminalLogins = terminalMapper.selectList(
                    Wrappers.lambdaQuery(TerminalLogin.class)
                            .eq(TerminalLogin::getUserName, userName)
                            .eq(TerminalLogin::getLoginType, "2")
            );

            if (CollUtil.isNotEmpty(terminalLogins)) {
                List<FingerDatabase> fingerDatabases = fingerDatabaseMapper.selectBatchIds(terminalLogins.stream().map(TerminalLogin::getFeatureId).collect(Collectors.toList()));
                bindingUserVo.setFingerDataBaseList(fingerDatabases);
            }
        }
        if (ICFlag) {
            str += " IC卡识别";
        }
        // Data holds all of the user's bindings of every type, not only the three types checked
        // above.
        List<TerminalLogin> terminalLogins = terminalMapper.selectList(
                Wrappers.lambdaQuery(TerminalLogin.class)
                        .eq(TerminalLogin::getUserName, userName)
        );
        bindingUserVo.setRemind(str);
        bindingUserVo.setData(terminalLogins);
        return bindingUserVo;
    }

    /**
     * 绑定用户
     */
    @Override
    @Transactional(rollbackFor = {Exception.class})
    public Result<TerminalLogVo> bindingUser(TerminalLogReq params, HttpServletRequest request) {
        // The operator's user name taken from the request token is recorded as creator and
        // updater.
        String createBy = JwtUtil.getUserNameByToken(request);
        if ("1".equals(params.getLoginType())) {
            try {
                // The upload's message is stored as the face record's dz value.
                Result<?> result = commonController.upload(request);
                if (result.isSuccess()) {
                    FaceDatabase faceDatabase = new FaceDatabase();
                    String sid = UUID.randomUUID().toString();
                    faceDatabase.setSid(sid);
                    faceDatabase.setDz(result.getMessage());

                    // The request must be multipart; otherwise the cast fails, and the catch below
                    // turns that failure into a JeecgBootException.
                    MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
                    MultipartFile file = multipartRequest.getFile("file");

                    // Only for a new binding, the file is first looked up with TRUE, and any
                    // non-blank result is taken to mean the face is already bound. Rebinding skips
                    // this check.
                    if (StrUtil.isBlank(params.getBindingId())) {
                        Result<String> stringResult = baqFaceXyrClient.findFaceValue(file, Boolean.TRUE);
                        if (stringResult.isSuccess()) {
                            if (StrUtil.isNotBlank(stringResult.getResult())) {
                                throw new JeecgBootException("该特征值已经绑定用户！");
                            }
                        } else {
                            throw new Exception(stringResult.getMessage());
                        }
                    }

                    // faceId is set to the new record's sid before LoginController.getId(params)
                    // is called below.
                    params.setFaceId(sid);
                    // A second lookup with FALSE returns the feature value that is cached in Redis
                    // and then saved in the FaceDatabase row.
                    Result<String> stringResult = baqFaceXyrClient.findFaceValue(file, Boolean.FALSE);
                    if (stringResult.isSuccess()) {
                        redisUtil.hset(FACEDATABASE, sid, stringResult.getResult());
                        faceDatabase.setFeatureValue(stringResult.getResult());
                    } else {
                        throw new Exception(stringResult.getMessage());
                    }

                    faceDatabase.setSCreateUser(createBy);
                    faceDatabase.setSUpdateUser(createBy);
                    faceDatabase.setDtCreateTime(new Date());
                    faceDatabase.setDtUpdateTime(new Date());
                    faceDatabaseMapper.insert(faceDatabase);
                } else {
                    // An upload failure returns an error result instead of throwing, so no face
                    // record is created.
                    return Result.error("文件上传失败");
                }
            } catch (Exception e) {
                // Every failure in the face steps, including the "already bound" exception, is
                // rethrown as a JeecgBootException with the same message; rollbackFor Exception
                // then rolls back the database work.
                throw new JeecgBootException(e.getMessage());
            }
        }

        // A feature id may belong to only one binding row of any user or type.
        boolean exists = terminalMapper.exists(
                Wrappers.lambdaQuery(TerminalLogin.class)
                        .eq(TerminalLogin::getFeatureId, LoginController.getId(params))
        );

        if (exists) {
            throw new JeecgBootException("该特征值已经绑定用户！");
        }

        String id = LoginController.getId(params);
        TerminalLogin terminalLogin = new TerminalLogin();

        /* 重新绑定 */
        if (StrUtil.isNotBlank(params.getBindingId())) {
            // Rebinding needs bindingId to name an existing row; otherwise terminalLoginData is
            // null and getFeatureId throws. For a face binding, the old face record is deleted
            // from the table and from the Redis hash.
            if ("1".equals(params.getLoginType())) {
                TerminalLogin terminalLoginData = terminalMapper.selectOne(Wrappers.lambdaQuery(TerminalLogin.class)
                        .eq(TerminalLogin::getSid, params.getBindingId()));
                String featureIdBySid = terminalLoginData.getFeatureId();

                faceDatabaseMapper.deleteById(featureIdBySid);
                redisUtil.hdel(FACEDATABASE, featureIdBySid);
            }
            if ("2".equals(params.getLoginType())) {
                TerminalLogin terminalLoginData = terminalMapper.selectOne(Wrappers.lambdaQuery(TerminalLogin.class)
                        .eq(TerminalLogin::getSid, params.getBindingId()));
                String featureIdBySid = terminalLoginData.getFeatureId();

                // Finger records are soft-deleted. The highest version in the whole finger table
                // is read, so if that maximum is 41, the old record is saved with version 42 and
                // isDelete 1. An empty table leaves finger null and fails.
                LambdaQueryWrapper<FingerDatabase> query = new LambdaQueryWrapper<>();
                query.orderByDesc(FingerDatabase::getVersion);
                query.last("limit 1");
                FingerDatabase finger = fingerDatabaseMapper.selectOne(query);
                FingerDatabase fingerDatabase = new FingerDatabase();
                fingerDatabase.setSid(featureIdBySid);
                fingerDatabase.setVersion(finger.getVersion() + 1L);
                fingerDatabase.setIsDelete(1);
                fingerDatabaseMapper.updateById(fingerDatabase);
            }

            // terminalLogin is empty here, so only the columns named in set change; userName and
            // loginType of the bound row stay as they were.
            terminalMapper.update(terminalLogin, Wrappers.<TerminalLogin>lambdaUpdate()
                    .set(TerminalLogin::getFeatureId, id)
                    .set(TerminalLogin::getSUpdateUser, createBy)
                    .set(TerminalLogin::getDtUpdateTime, new Date())
                    .eq(TerminalLogin::getSid, params.getBindingId())
            );
        } else {
            // A new binding gets a random sid and records no update user or update time.
            terminalLogin.setSid(UUID.randomUUID().toString());
            terminalLogin.setUserName(params.getUserName());
            terminalLogin.setLoginType(params.getLoginType());
            terminalLogin.setFeatureId(id);
            terminalLogin.setSCreateUser(createBy);
            terminalLogin.setDtCreateTime(new Date());
            terminalMapper.insert(terminalLogin);
        }

        // The response carries only the user name.
        TerminalLogVo terminalLogVo = new TerminalLogVo();
        terminalLogVo.setUserName(params.getUserName());

        return Result.ok(terminalLogVo);
    }

    /**
     * 特征值比对
     */
    @Override
    public Result<String> faceValueComparison(HttpServletRequest request) {
        // Runs the same TRUE lookup that bindingUser uses for its duplicate check. A failure is
        // returned as an error result rather than thrown.
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        MultipartFile file = multipartRequest.getFile("file");
        Result<String> stringResult;
        try {
            stringResult = baqFaceXyrClient.findFaceValue(file, Boolean.TRUE);
            if (!stringResult.isSuccess()) {
                throw new Exception(stringResult.getMessage());
            }
        } catch (Exception e) {
            return Result.error(e.getMessage());
        }
        return Result.ok(stringResult.getResult());
    }

    /**
     * 解除绑定用户
     */
    @Override
    @Transactional(rollbackFor = {Exception.class})
    public void unbindingUser(String id) {
        // Unbinding is keyed by feature id, not by binding sid. If no row matches, terminalLogin
        // is null and getLoginType throws. Face and finger cleanup mirrors rebinding, and then the
        // binding row is deleted.
        TerminalLogin terminalLogin = terminalMapper.selectOne(Wrappers.lambdaQuery(TerminalLogin.class)
                .eq(TerminalLogin::getFeatureId, id));

        if (terminalLogin.getLoginType().equals("1")) {
            faceDatabaseMapper.deleteById(id);
            redisUtil.hdel(FACEDATABASE, id);
        }
        if (terminalLogin.getLoginType().equals("2")) {
            LambdaQueryWrapper<FingerDatabase> query = new LambdaQueryWrapper<>();
            query.orderByDesc(FingerDatabase::getVersion);
            query.last("limit 1");
            FingerDatabase finger = fingerDatabaseMapper.selectOne(query);
            FingerDatabase fingerDatabase = new FingerDatabase();
            fingerDatabase.setSid(id);
            fingerDatabase.setVersion(finger.getVersion() + 1L);
            fingerDatabase.setIsDelete(1);
            fingerDatabaseMapper.updateById(fingerDatabase);
        }
        terminalMapper.delete(Wrappers.lambdaQuery(TerminalLogin.class)
                .eq(TerminalLogin::getFeatureId, id));
    }

    /**
     * 通过id查询
     */
    @Override
    public String findFaceValueByid(String id) {
        // Reads the feature value from the face table, not from the Redis hash; an unknown id
        // makes selectById return null and the call fail.
        return faceDatabaseMapper.selectById(id).getFeatureValue();
    }
}
