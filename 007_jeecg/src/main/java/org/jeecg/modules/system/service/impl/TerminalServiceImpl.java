/*
 * Manages terminal login bindings that tie a user name to a face, fingerprint or IC-card feature
 * record stored as TerminalLogin rows. findUser reports which types a user has bound. bindingUser
 * can upload a face photo, get its feature value from the bridge service through
 * BridgeFeginClient, and store it in both the face table and the Redis hash FACEDATABASE under the
 * same record id before inserting or updating the login row. unbindingUser undoes a binding: it
 * deletes the face record and its Redis field, or soft-deletes the fingerprint record with a
 * bumped version. performFaceRecognitionV2 is the shared path to the feature service;
 * performFaceRecognition posts to a given URL through RestTemplate instead.
 */
package org.jeecg.modules.system.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.ObjectUtils;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.modules.system.controller.CommonController;
import org.jeecg.modules.system.controller.LoginController;
import org.jeecg.modules.system.entity.FaceDatabase;
import org.jeecg.modules.system.entity.FingerDatabase;
import org.jeecg.modules.system.entity.TerminalLogin;
import org.jeecg.modules.system.feign.BridgeFeginClient;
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * 终端业务备
 */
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

    @Resource
    private BridgeFeginClient bridgeFeginClient;

    @Value("${faceValueURL}")
    private String url;
    /**
     * Redis hash of face feature values, with the face record sid as the field; bindingUser writes
     * it, and each path that deletes a face record also removes the matching field.
     */
    private static final String FACEDATABASE = "FACEDATABASE";

    /**
     * Runs one exists query per login type, "1", "2" and "3", matching the face, fingerprint and
     * IC-card labels below, and returns early with only a not-bound remind when none match.
     * Otherwise the labels are appended in that fixed order, so a user with face and IC card gets
     * "该用户已绑定： 人脸识别 IC卡识别".
     */
    @Override
    public BindingUserVo findUser(String username) {
        // 判断是否已经绑定人脸
        boolean faceMode = terminalMapper.exists(Wrappers.lambdaQuery(TerminalLogin.class).eq(TerminalLogin::getUserName, username)
                .eq(TerminalLogin::getLoginType, "1"));
        // 判断是否已经绑定指纹
        boolean fingerprintMode = terminalMapper.exists(Wrappers.lambdaQuery(TerminalLogin.class).eq(TerminalLogin::getUserName, username)
                .eq(TerminalLogin::getLoginType, "2"));
        // 判断是否已经绑定Ic卡
        boolean icMode = terminalMapper.exists(Wrappers.lambdaQuery(TerminalLogin.class).eq(TerminalLogin::getUserName, username)
                .eq(TerminalLogin::getLoginType, "3"));
        BindingUserVo bindingUserVo = new BindingUserVo();
        if (!faceMode && !fingerprintMode && !icMode) {
            bindingUserVo.setRemind("该用户没有绑定！");
            return bindingUserVo;
        }
        String string = "该用户已绑定：";
        if (faceMode) {
            string = string + " 人脸识别";
        }
        if (fingerprintMode) {
            string = string + " 指纹识别";
            // Fingerprint rows are fetched again so their featureIds can load the FingerDatabase
            // records in one selectBatchIds call; only fingerprint bindings get detail records
            // attached.
            List<TerminalLogin> terminalLogins = terminalMapper.selectList(Wrappers.lambdaQuery(TerminalLogin.class).eq(TerminalLogin::getUserName, username)
                    .eq(TerminalLogin::getLoginType, "2"));
            if (CollUtil.isNotEmpty(terminalLogins)) {
                List<FingerDatabase> fingerDatabases = fingerDatabaseMapper
                        .selectBatchIds(terminalLogins.stream().map(TerminalLogin::getFeatureId).collect(Collectors.toList()));
                bindingUserVo.setFingerDataBaseList(fingerDatabases);
            }
        }
        if (icMode) {
            string = string + " IC卡识别";
        }
        // Data holds every binding row of the user, of any login type.
        List<TerminalLogin> terminalLogins = terminalMapper.selectList(Wrappers.lambdaQuery(TerminalLogin.class).eq(TerminalLogin::getUserName, username));
        bindingUserVo.setRemind(string);
        bindingUserVo.setData(terminalLogins);
        return bindingUserVo;
    }

    /**
     * Creates or replaces one binding in a single transaction, so a thrown exception rolls back
     * the database writes made so far. Face bindings first produce a new face record whose sid
     * becomes the feature id; other types use the id carried in params.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result<TerminalLogVo> bindingUser(TerminalLogReq params, HttpServletRequest request) {
        // The binding owner is the explicit user name if given, otherwise the user in the request
        // token; the same value is written as owner and as creator or updater.
        String createBy = "";
        if (ObjectUtils.isEmpty(params.getUserName())) {
            // 获取登录人
            createBy = JwtUtil.getUserNameByToken(request);
        } else {
            createBy = params.getUserName();
        }
        String faceImagePath = "";
        if ("1".equals(params.getLoginType())) {
            Result<?> upload = new Result<>();
            // 调用文件上传方法
            try {
                upload = commonController.upload(request);
            } catch (Exception e) {
                log.error("文件上传失败e.getMessage::{}", e.getMessage());
                throw new JeecgBootException("文件上传失败");
            }
            if (!upload.isSuccess()) {
                return Result.error("文件上传失败");
            }
            // The upload's message is taken as the stored image path; it goes into the face
            // record's dz field and back to the caller.
            faceImagePath = upload.getMessage();
            FaceDatabase faceDatabase = new FaceDatabase();
            String sId = UUID.randomUUID().toString();
            faceDatabase.setSid(sId);
            faceDatabase.setDz(faceImagePath);
            // The cast requires a multipart request, and the photo is read from the part named
            // "file", the part the feature service receives.
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            MultipartFile file = multipartRequest.getFile("file");
            // Only for a new binding: compare mode asks the service for an existing face matching
            // this photo. Its result is used as a face record sid, and that record, its Redis
            // field and the login row pointing at it are deleted, so the new binding replaces any
            // earlier binding of the same face.
            if (StrUtil.isBlank(params.getBindingId())) {
                String maxFaceValueId = "";
                try {
                    maxFaceValueId = performFaceRecognitionV2(true, file);
                } catch (Exception e) {
                    throw new JeecgBootException(e.getMessage());
                }
                if (StrUtil.isNotBlank(maxFaceValueId)) {
                    // 查询数据
                    LambdaQueryWrapper<FaceDatabase> wrapper = new LambdaQueryWrapper<>();
                    wrapper.eq(FaceDatabase::getSid, maxFaceValueId);
                    FaceDatabase faceData = faceDatabaseMapper.selectOne(wrapper);
                    if (ObjectUtils.isNotEmpty(faceData)) {
                        // 删除脸库的数据
                        faceDatabaseMapper.deleteById(faceData.getSid());
                        redisUtil.hdel(FACEDATABASE, faceData.getSid());
                        // 删除登录表的数据
                        TerminalLogin terminalLoginData = terminalMapper
                                .selectOne(Wrappers.lambdaQuery(TerminalLogin.class).eq(TerminalLogin::getFeatureId, faceData.getSid()));
                        if (ObjectUtils.isNotEmpty(terminalLoginData)) {
                            terminalMapper.deleteById(terminalLoginData.getSid());
                        }
                    }
                }
            }
            // Set before LoginController.getId(params) is called below, so that call receives
            // params carrying the new face record id.
            params.setFaceId(sId);
            String faceValue = "";
            try {
                // The second call, with isCompare false, returns the feature value itself; a blank
                // value aborts with an exception and rolls back the transaction.
                faceValue = performFaceRecognitionV2(false, file);
            } catch (Exception e) {
                throw new JeecgBootException(e.getMessage());
            }
            if (StrUtil.isBlank(faceValue)) {
                throw new JeecgBootException("解析后人脸特征值为空");
            }
            // The Redis field and the face row share the sid, keeping the hash and the table keyed
            // alike.
            redisUtil.hset(FACEDATABASE, sId, faceValue);
            faceDatabase.setFeatureValue(faceValue);
            faceDatabase.setSCreateUser(createBy);
            faceDatabase.setSUpdateUser(createBy);
            faceDatabase.setDtCreateTime(new Date());
            faceDatabase.setDtUpdateTime(new Date());
            faceDatabaseMapper.insert(faceDatabase);
        }

        // 查询当前id是否绑定了用户
        boolean featureExists = terminalMapper.exists(Wrappers.lambdaQuery(TerminalLogin.class).eq(TerminalLogin::getFeatureId, LoginController.getId(params)));
        if (featureExists) {
            throw new JeecgBootException("该特征值已经绑定用户！");
        }
        String featureId = LoginController.getId(params);
        TerminalLogin terminalLogin = new TerminalLogin();
        // Rebinding: the row named by bindingId keeps its user name and login type. Only its
        // featureId, updater and update time change, after the feature record it pointed at is
        // dropped.
        if (StrUtil.isNotBlank(params.getBindingId())) {
            if ("1".equals(params.getLoginType())) {
                TerminalLogin terminalLoginData =
                        terminalMapper.selectOne(Wrappers.lambdaQuery(TerminalLogin.class).eq(TerminalLogin::getSid, params.getBindingId()));
                if (ObjectUtils.isNotEmpty(terminalLoginData)) {
                    // 根据特征id删除人脸库数据
                    String featureIdBySid = terminalLoginData.getFeatureId();
                    faceDatabaseMapper.deleteById(featureIdBySid);
                    redisUtil.hdel(FACEDATABASE, featureIdBySid);
                }
            }
            // The old fingerprint record is not deleted but marked isDelete 1. Its version is set
            // one above the highest version in the whole table, from the descending order with
            // limit 1, so if the top version is 41 the record gets 42.
            if ("2".equals(params.getLoginType())) {
                TerminalLogin terminalLoginData =
                        terminalMapper.selectOne(Wrappers.lambdaQuery(TerminalLogin.class).eq(TerminalLogin::getSid, params.getBindingId()));
                if (ObjectUtils.isNotEmpty(terminalLoginData)) {
                    LambdaQueryWrapper<FingerDatabase> query = new LambdaQueryWrapper<>();
                    query.orderByDesc(FingerDatabase::getVersion);
                    query.last("limit 1");
                    FingerDatabase finger = fingerDatabaseMapper.selectOne(query);
                    FingerDatabase fingerDatabase = new FingerDatabase();
                    fingerDatabase.setSid(terminalLoginData.getFeatureId());
                    fingerDatabase.setVersion(finger.getVersion() + 1L);
                    fingerDatabase.setIsDelete(1);
                    fingerDatabaseMapper.updateById(fingerDatabase);
                }
            }
            // terminalLogin is empty here; every changed column comes from the set clauses of the
            // update wrapper.
            terminalMapper.update(terminalLogin, Wrappers.<TerminalLogin>lambdaUpdate().set(TerminalLogin::getFeatureId, featureId).set(TerminalLogin::getSUpdateUser, createBy)
                    .set(TerminalLogin::getDtUpdateTime, new Date()).eq(TerminalLogin::getSid, params.getBindingId()));
        } else {
            // New binding: a row with a fresh UUID sid, stamped with creator and creation time
            // only.
            terminalLogin.setSid(UUID.randomUUID().toString());
            terminalLogin.setUserName(createBy);
            terminalLogin.setLoginType(params.getLoginType());
            terminalLogin.setFeatureId(featureId);
            terminalLogin.setSCreateUser(createBy);
            terminalLogin.setDtCreateTime(new Date());
            terminalMapper.insert(terminalLogin);
        }
        TerminalLogVo terminalLogVo = new TerminalLogVo();
        // The response echoes params' user name, which stays empty when the owner came from the
        // token; faceImagePath is empty for non-face types.
        terminalLogVo.setUserName(params.getUserName());
        terminalLogVo.setFaceImagePath(faceImagePath);
        return Result.ok(terminalLogVo);
    }

    /**
     * Runs the service in compare mode on the uploaded "file" part and returns its result string;
     * any failure is logged and turned into an error Result instead of an exception.
     */
    @Override
    public Result<String> faceValueComparison(HttpServletRequest request) {
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        MultipartFile file = multipartRequest.getFile("file");
        String faceValue = "";
        try {
            faceValue = performFaceRecognitionV2(true, file);
        } catch (Exception e) {
            log.error("人脸对比失败，获取特征值失败，请先激活授权文件！::{}", e.getMessage());
            return Result.error("人脸对比失败，请重试或联系管理员。");
        }
        return Result.ok(faceValue);
    }


    /**
     * id is a feature id, not a login row sid; a missing row throws. Face bindings lose their face
     * record and Redis field, and fingerprint bindings are soft-deleted with the same version bump
     * as in bindingUser. Then every login row with that featureId is deleted.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void unbindingUser(String id) {
        TerminalLogin terminalLogin =
                terminalMapper.selectOne(Wrappers.lambdaQuery(TerminalLogin.class).eq(TerminalLogin::getFeatureId, id));
        if (ObjectUtils.isEmpty(terminalLogin)) {
            throw new JeecgBootException("修改的内容不存在" + id);
        }
        if (terminalLogin.getLoginType().equals("1")) {
            faceDatabaseMapper.deleteById(id);
            redisUtil.hdel(FACEDATABASE,id);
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
        terminalMapper.delete(Wrappers.lambdaQuery(TerminalLogin.class).eq(TerminalLogin::getFeatureId, id));
    }

    /**
     * Reads the feature value from the face table, not from the Redis hash.
     */
    @Override
    public String findFaceValueByid(String id) {
        FaceDatabase faceDatabase = faceDatabaseMapper.selectById(id);
        return faceDatabase.getFeatureValue();
    }


    /**
     * Copies the upload into a new temp file named with prefix "temp" and the original file name
     * as suffix. REPLACE_EXISTING is needed because createTempFile has already created the empty
     * file, and Files.copy would fail on an existing target without it.
     */
    public File convertMultipartFileToFile(MultipartFile multipartFile) throws IOException {
        Path tempFile = Files.createTempFile("temp", multipartFile.getOriginalFilename());
        Files.copy(multipartFile.getInputStream(), tempFile, StandardCopyOption.REPLACE_EXISTING);
        return tempFile.toFile();
    }

    /**
     * Sends the file and the isCompare flag as a multipart POST to the given url, with a new
     * RestTemplate each call, and parses the response body into a Result with fastjson.
     */
    public Result performFaceRecognition(String url, Boolean isCompare, File facePhoto
    ) {
        // 发送Post请求
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        RestTemplate restTemplate = new RestTemplate();
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("file", new FileSystemResource(facePhoto));
        body.add("isCompare", isCompare);


        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);
        ResponseEntity<String> responseEntity = restTemplate.postForEntity(url, requestEntity, String.class);

        String responseBody = responseEntity.getBody();
        return JSON.parseObject(responseBody, Result.class);
    }



    /**
     * Passes the multipart file straight to the bridge service through the Feign client. An
     * unsuccessful Result is logged and thrown as JeecgBootException. Otherwise its result string
     * goes back, which callers use as a matching face sid in compare mode and as a feature value
     * otherwise.
     */
    public String performFaceRecognitionV2(Boolean isCompare, MultipartFile file) {
        Result<String> stringResult = null;
        log.info("调用入参bridgeFeginClient,isCompare::{},file::{}", isCompare, file);
        stringResult = bridgeFeginClient.findFaceValue(file, isCompare);
        if (!stringResult.isSuccess()) {
            log.error("调用bridge-server-findFaceValue失败,stringResult::{}", JSON.toJSONString(stringResult));
            throw new JeecgBootException("查询人脸sdk特征失败");
        }
        return stringResult.getResult();
    }

}
