/*
 * Manages how users are bound to terminal logins of three kinds: type "1" (face), "2"
 * (fingerprint) and "3". Each binding is a TerminalLogin row keyed by username and login type that
 * points at a feature id. For faces, the feature id is a FaceDatabase row whose value is also
 * cached in a Redis hash. For fingerprints, it is a FingerDatabase row that is soft-deleted on
 * unbind. bindingUser creates or replaces bindings, unbindingUser removes them, and findUser and
 * findFaceValueByid read them back; faceValueComparison only asks the external face client for a
 * value.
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

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBoot500Exception;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Service
@RefreshScope
public class TerminalServiceImpl extends ServiceImpl<TerminalMapper, TerminalLogin> implements ITerminalService {

    private static final Logger log = LoggerFactory.getLogger(TerminalServiceImpl.class);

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


    /**
     * Name of the Redis hash that maps a face feature id (the FaceDatabase sid) to its feature
     * value string. bindingUser adds entries to it, and rebinding or unbinding removes them.
     */
    private final static String FACEDATABASE = "FACEDATABASE";



    @Resource
    private BaqFaceXyrClient baqFaceXyrClient;

    /**
     * Runs one exists query per login type, then builds the remind text from the types found. For
     * example, face and type "3" give the prefix followed by the face label and then the IC label.
     * The data list holds every TerminalLogin row for the user, whatever its type.
     */
    @Override
    public BindingUserVo findUser(String username) {

        boolean faceMode = terminalMapper.exists(Wrappers.lambdaQuery(TerminalLogin.class)
                .eq(TerminalLogin::getUserName, username)
                .eq(TerminalLogin::getLoginType, "1")
        );
        boolean fingerprintMode = terminalMapper.exists(Wrappers.lambdaQuery(TerminalLogin.class)
                .eq(TerminalLogin::getUserName, username)
                .eq(TerminalLogin::getLoginType, "2")
        );
        boolean icMode = terminalMapper.exists(Wrappers.lambdaQuery(TerminalLogin.class)
                .eq(TerminalLogin::getUserName, username)
                .eq(TerminalLogin::getLoginType, "3")

        );


        BindingUserVo bindingUserVo = new BindingUserVo();
        if (!faceMode && !fingerprintMode && !icMode) {
            bindingUserVo.setRemind("该用户没有绑定！");
            return bindingUserVo;
        }
        else {
            String string = "该用户已绑定：";
            if (faceMode) {
                string += " 人脸识别";
            }
            if (fingerprintMode) {
                string += " 指纹识别";
                // Only fingerprint bindings get their feature rows loaded; the FingerDatabase rows
                // are fetched by the feature ids of this user's type "2" logins.
                List<TerminalLogin> terminalLogins = terminalMapper.selectList(Wrappers.lambdaQuery(TerminalLogin.class)
                        .eq(TerminalLogin::getUserName, username)
                        .eq(TerminalLogin::getLoginType, "2")
                );
                if (CollUtil.isNotEmpty(terminalLogins)) {
                    List<FingerDatabase> fingerDatabases = fingerDatabaseMapper.selectBatchIds(terminalLogins.stream().map(TerminalLogin::getFeatureId).collect(Collectors.toList()));
                    bindingUserVo.setFingerDataBaseList(fingerDatabases);
                }
            }
            if (icMode) {
                string += " IC卡识别";
            }

            List<TerminalLogin> terminalLogins = terminalMapper.selectList(Wrappers.lambdaQuery(TerminalLogin.class)
                    .eq(TerminalLogin::getUserName, username)
            );
            bindingUserVo.setRemind(string);
            bindingUserVo.setData(terminalLogins);
        }

        return bindingUserVo;
    }


    /**
     * Binds or rebinds one feature. A blank bindingId creates a new TerminalLogin row; otherwise
     * the existing row with that sid gets the new feature id and its old feature is removed. For
     * face logins, the uploaded image is processed first so that a new FaceDatabase row exists
     * before the duplicate check runs.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result<TerminalLogVo> bindingUser(TerminalLogReq params, HttpServletRequest request) {

        String createBy = JwtUtil.getUserNameByToken(request);

        if ("1".equals(params.getLoginType())) {
            try {
                // A failed upload returns an error result directly instead of throwing, so it does
                // not trigger the catch blocks below.
                Result<?> upload = commonController.upload(request);
                if (!upload.isSuccess()) {
                    return Result.error("文件上传失败");
                }

                FaceDatabase faceDatabase = new FaceDatabase();
                String sId = UUID.randomUUID().toString();
                faceDatabase.setSid(sId);
                // The message of the upload result is stored as dz on the face row.
                faceDatabase.setDz(upload.getMessage());

                MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
                MultipartFile file = multipartRequest.getFile("file");
                // The duplicate-face check runs only on a new binding. A rebind skips it and goes
                // straight to extracting the value.
                if (StrUtil.isBlank(params.getBindingId())) {
                    // 新绑定时检查该人脸是否已匹配到已绑定的特征
                    Result maxFaceValue = baqFaceXyrClient.findFaceValue(file, true);
                    if (!maxFaceValue.isSuccess()) {
                        throw new Exception();
                    }
                    if (StrUtil.isNotBlank(maxFaceValue.getResult().toString())) {
                        throw new JeecgBootException("该特征值已经绑定用户！");
                    }
                }



                params.setFaceId(sId);
                // The second call, with false, yields the feature value that is cached in Redis
                // under the new sid and saved on the face row.
                Result faceValue = baqFaceXyrClient.findFaceValue(file, false);
                if (!faceValue.isSuccess()) {
                    throw new Exception();
                }
                redisUtil.hset(FACEDATABASE, sId, faceValue.getResult().toString());
                faceDatabase.setFeatureValue(faceValue.getResult().toString());
                faceDatabase.setSCreateUser(createBy);
                faceDatabase.setSUpdateUser(createBy);
                faceDatabase.setDtCreateTime(new Date());
                faceDatabase.setDtUpdateTime(new Date());
                faceDatabaseMapper.insert(faceDatabase);
            } catch (JeecgBootException e) {
                throw new JeecgBootException("该特征值已经绑定用户！");
            } catch (Exception e) {
                throw new JeecgBoot500Exception("绑定失败！");
            }
        }





        // Rejects a feature id that any TerminalLogin row already references. This applies to both
        // new bindings and rebinds.
        boolean exists = terminalMapper.exists(Wrappers.lambdaQuery(TerminalLogin.class)
                .eq(TerminalLogin::getFeatureId, LoginController.getId(params))
        );

        if (exists) {
            throw new JeecgBootException("该特征值已经绑定用户！");
        }

        String featureId = LoginController.getId(params);
        TerminalLogin terminalLogin = new TerminalLogin();
        if (StrUtil.isNotBlank(params.getBindingId())) {
            if ("1".equals(params.getLoginType())) {
                // The old feature id is read from the binding row before the update below
                // overwrites it. The old face row and its Redis entry are then dropped.
                TerminalLogin terminalLoginData = terminalMapper.selectOne(Wrappers.lambdaQuery(TerminalLogin.class).eq(TerminalLogin::getSid, params.getBindingId()));
                String featureIdBySid = terminalLoginData.getFeatureId();
                faceDatabaseMapper.deleteById(featureIdBySid);
                redisUtil.hdel(FACEDATABASE, featureIdBySid);
            }

            if ("2".equals(params.getLoginType())) {
                TerminalLogin terminalLoginData = terminalMapper.selectOne(Wrappers.lambdaQuery(TerminalLogin.class).eq(TerminalLogin::getSid, params.getBindingId()));
                // 更新finger
                String featureIdBySid = terminalLoginData.getFeatureId();

                // The version comes from the row with the highest version in the whole table, not
                // just this sid. For example, if the table maximum is 7, the soft-deleted row gets
                // version 8.
                LambdaQueryWrapper<FingerDatabase> query = new LambdaQueryWrapper<>();
                query.orderByDesc(FingerDatabase::getVersion);
                query.last("limit 1");
                FingerDatabase finger = fingerDatabaseMapper.selectOne(query);
                // Fingerprints are soft-deleted. Only sid, version and isDelete are set, so
                // updateById leaves the other columns as they are.
                FingerDatabase fingerDatabase = new FingerDatabase();
                fingerDatabase.setSid(featureIdBySid);
                fingerDatabase.setVersion(finger.getVersion() + 1L);
                fingerDatabase.setIsDelete(1);
                fingerDatabaseMapper.updateById(fingerDatabase);
            }
            // The empty terminalLogin entity only satisfies the update signature. The wrapper sets
            // the feature id, update user and update time on the row whose sid is bindingId.
            terminalMapper.update(terminalLogin, Wrappers.<TerminalLogin>lambdaUpdate().set(TerminalLogin::getFeatureId, featureId)
                    .set(TerminalLogin::getSUpdateUser, createBy)
                    .set(TerminalLogin::getDtUpdateTime, new Date())
                    .eq(TerminalLogin::getSid, params.getBindingId()));
        } else {
            // A new binding gets a fresh random sid. The creator is the username taken from the
            // request token.
            terminalLogin.setSid(UUID.randomUUID().toString());
            terminalLogin.setUserName(params.getUserName());
            terminalLogin.setLoginType(params.getLoginType());
            terminalLogin.setFeatureId(featureId);
            terminalLogin.setSCreateUser(createBy);
            terminalLogin.setDtCreateTime(new Date());
            terminalMapper.insert(terminalLogin);
        }

        TerminalLogVo terminalLogVo = new TerminalLogVo();
        terminalLogVo.setUserName(params.getUserName());
        return Result.ok(terminalLogVo);
    }

    /**
     * Reads the multipart "file" part and asks the face client for its value with the same flag
     * that bindingUser uses for its duplicate check. Both a thrown exception and an unsuccessful
     * client result are logged and turned into an error result.
     */
    @Override
    public Result<String> faceValueComparison(HttpServletRequest request) {
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        MultipartFile file = multipartRequest.getFile("file");


        Result faceValue;
        try {
            faceValue = baqFaceXyrClient.findFaceValue(file, true);
            if (!faceValue.isSuccess()) {
                log.error(faceValue.toString());
                throw new Exception();
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            return Result.error("获取特征值失败！");
        }
        return Result.ok(faceValue.getResult().toString());
    }

    /**
     * Removes the binding whose feature id is id, together with the feature it points to, in one
     * transaction. The TerminalLogin row must exist, because its login type decides which feature
     * store is cleaned up.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void unbindingUser(String id) {
        TerminalLogin terminalLogin = terminalMapper.selectOne(Wrappers.lambdaQuery(TerminalLogin.class)
                .eq(TerminalLogin::getFeatureId, id)
        );

        // Face features are hard-deleted from the database and removed from the Redis hash.
        if (terminalLogin.getLoginType().equals("1")) {
            faceDatabaseMapper.deleteById(id);
            redisUtil.hdel(FACEDATABASE, id);
        }

        if (terminalLogin.getLoginType().equals("2")) {
            // Fingerprint features are soft-deleted with the same max-version-plus-one scheme used
            // when rebinding.
            LambdaQueryWrapper<FingerDatabase> query = new LambdaQueryWrapper<>();
            query.orderByDesc(FingerDatabase::getVersion);
            query.last("limit 1");
            FingerDatabase finger = fingerDatabaseMapper.selectOne(query);
            // 更新finger
            FingerDatabase fingerDatabase = new FingerDatabase();
            fingerDatabase.setSid(id);
            fingerDatabase.setVersion(finger.getVersion() + 1L);
            fingerDatabase.setIsDelete(1);
            fingerDatabaseMapper.updateById(fingerDatabase);
        }


        // The binding rows are deleted last, by feature id, after the feature cleanup above.
        terminalMapper.delete(Wrappers.lambdaQuery(TerminalLogin.class).eq(TerminalLogin::getFeatureId, id));

    }

    /**
     * Reads the stored feature value from the database rather than from the Redis hash.
     */
    @Override
    public String findFaceValueByid(String id) {
        FaceDatabase faceDatabase = faceDatabaseMapper.selectById(id);
        return faceDatabase.getFeatureValue();
    }
}
