/*
 * Stores fingerprint feature records and serves them to clients by version number. insert gives
 * each new record a random sid and a version one above both the highest stored version and the
 * last version this JVM handed out. getData returns every record with a version greater than the
 * one the caller already holds. The two methods share the version sequence.
 */
package org.jeecg.modules.system.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.system.entity.FingerDatabase;
import org.jeecg.modules.system.mapper.FingerDatabaseMapper;
import org.jeecg.modules.system.service.IFingerDataBaseService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FingerDatabaseServiceImpl implements IFingerDataBaseService {

    private static final Logger log = LoggerFactory.getLogger(FingerDatabaseServiceImpl.class);

    @Autowired
    private FingerDatabaseMapper fingerDatabaseMapper;

    /**
     * Static lock and counter are shared by every instance in this JVM, so two concurrent inserts
     * can't read the same stored maximum and reuse a version.
     */
    private static final Object VERSION_LOCK = new Object();

    private static long lastVersion = 0L;

    @Override
    public List<FingerDatabase> getData(String version) {
        LambdaQueryWrapper<FingerDatabase> query = new LambdaQueryWrapper<>();
        // Callers pass the last version they hold; rows with a greater version are returned.
        query.gt(FingerDatabase::getVersion, version);
        return fingerDatabaseMapper.selectList(query);
    }

    @Override
    @Transactional
    public FingerDatabase insert(String base, Integer fingerNum) {
        FingerDatabase fingerDatabase = new FingerDatabase();
        // The Shiro principal may be absent; then the creator field is left unset below.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        //sid
        String sid = UUID.randomUUID().toString();
        fingerDatabase.setSid(sid);
        //FeatureValue
        fingerDatabase.setFeatureValue(base);
        //FingerNum
        fingerDatabase.setFingerNum(fingerNum);
        //Version
        synchronized (VERSION_LOCK) {
            Long versionLong = fingerDatabaseMapper.getVersionLong();
            // Takes the larger of stored+1 and last issued+1: e.g. stored 7 and lastVersion 9 give
            // 10, while an empty table and lastVersion 0 give 1.
            long nextVersion = Math.max(versionLong != null ? versionLong + 1L : 1L, lastVersion + 1L);
            lastVersion = nextVersion;
            fingerDatabase.setVersion(nextVersion);
        }
        //IsDelete
        fingerDatabase.setIsDelete(0);
        //SCreateUser
        if(ObjectUtil.isNotEmpty(loginUser)){
            log.info("当前用户：{}",loginUser.getUsername());
            fingerDatabase.setSCreateUser(loginUser.getUsername());
        }
        //DtCreateTime
        fingerDatabase.setDtCreateTime(new Date());

        fingerDatabaseMapper.insert(fingerDatabase);
        return fingerDatabase;
    }
}
