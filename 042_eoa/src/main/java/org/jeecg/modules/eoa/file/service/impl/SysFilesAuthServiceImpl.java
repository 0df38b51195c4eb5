/*
 * Keeps the per-user authority rows that link users to shared files and folders, and reacts to
 * changes in them. Reads pass through SysFilesAuthMapper; some results are then enriched, with
 * star state from SysFilesOperateMapper or user details from ISysBaseAPI. Changes to ownership or
 * membership write authority rows, then send a system message and save a JSON data log. Those logs
 * are keyed by file id, and getDetailLog later expands the "userId" values stored in them into
 * user details.
 */
package org.jeecg.modules.eoa.file.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.jeecg.common.api.dto.DataLogDTO;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.system.vo.UserAccountInfo;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.eoa.file.entity.SysFiles;
import org.jeecg.modules.eoa.file.entity.SysFilesAuth;
import org.jeecg.modules.eoa.file.entity.SysFilesOperate;
import org.jeecg.modules.eoa.file.mapper.SysFilesAuthMapper;
import org.jeecg.modules.eoa.file.mapper.SysFilesMapper;
import org.jeecg.modules.eoa.file.mapper.SysFilesOperateMapper;
import org.jeecg.modules.eoa.file.service.ISysFilesAuthService;
import org.jeecg.modules.eoa.file.vo.SysFileLogVo;
import org.jeecg.modules.eoa.file.vo.SysFilesAuthVo;
import org.jeecg.modules.eoa.file.vo.SysFilesVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 文件授权表
 *
 */
@Service("sysFilesAuthServiceImpl")
public class SysFilesAuthServiceImpl extends ServiceImpl<SysFilesAuthMapper, SysFilesAuth> implements ISysFilesAuthService {

    @Autowired
    private SysFilesAuthMapper sysFilesAuthMapper;

    @Autowired
    private SysFilesOperateMapper filesOperateMapper;

    @Autowired
    private SysFilesMapper sysFilesMapper;

    /**
     * Used for user lookups, saving data logs and sending template messages.
     */
    @Autowired
    private ISysBaseAPI sysBaseApi;

    @Override
    public List<SysFilesAuthVo> getIzRootFolderList(String userId, String tenantId) {
        // Runs one extra star query per returned row, so the number of queries grows with the
        // list.
        List<SysFilesAuthVo> izRootFolderList = sysFilesAuthMapper.getIzRootFolderList(userId, tenantId);
        for (SysFilesAuthVo sysFilesAuthVo : izRootFolderList) {
            LambdaQueryWrapper<SysFilesOperate> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(SysFilesOperate::getOperateType,"star");
            queryWrapper.eq(SysFilesOperate::getUserId,userId);
            queryWrapper.eq(SysFilesOperate::getFileId,sysFilesAuthVo.getFileId());
            // Only the izStar column is selected, so that is the only field read from the returned
            // entity.
            queryWrapper.select(SysFilesOperate::getIzStar);
            SysFilesOperate filesOperate = filesOperateMapper.selectOne(queryWrapper);
            // A user who never starred the folder has no "star" row, and gets "0".
            if (null == filesOperate){
                sysFilesAuthVo.setIzStar("0");
            }else {
                sysFilesAuthVo.setIzStar(filesOperate.getIzStar());
            }
        }
        return izRootFolderList;
    }



    @Override
    public List<SysFiles> searchFolder(String searchText, String userId) {
        return sysFilesAuthMapper.searchFolder(searchText, userId);
    }

    @Override
    public List<SysFilesAuthVo> getShareUser(String fileId) {
        List<SysFilesAuthVo> shareUser = sysFilesAuthMapper.getShareUser(fileId);
        // Returns -1 only when the first argument's authority is "owner"; every other pair
        // compares as equal, which is meant to lift the owner row ahead of the others.
        shareUser.sort((vo1, vo2) ->{
            if ("owner".equals(vo1.getAuthority())){
                return -1;
            }
            return 0;
        });
        return shareUser;
    }

    @Override
    public void entrustedFolder(SysFilesVo sysFilesVo) {
        // Step one of the handover: the caller's row for this file drops to "admin". Only
        // authority is set on the entity, so only that column is changed.
        LambdaQueryWrapper<SysFilesAuth> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(SysFilesAuth::getUserId,sysFilesVo.getUserId()).
                eq(SysFilesAuth::getFileId,sysFilesVo.getFileId());
        SysFilesAuth filesAuth = new SysFilesAuth();
        filesAuth.setAuthority("admin");
        sysFilesAuthMapper.update(filesAuth,queryWrapper);

        LambdaQueryWrapper<SysFilesAuth> queryWrapper2 = new LambdaQueryWrapper<>();
        queryWrapper2.eq(SysFilesAuth::getUserId,sysFilesVo.getMsgTo()).
                eq(SysFilesAuth::getFileId,sysFilesVo.getFileId());
        // The same entity is reused and switched to "owner". userId and fileId are filled in only
        // on the insert branch, so the update branch changes just the authority.
        filesAuth.setAuthority("owner");
        SysFilesAuth sysFilesAuth = sysFilesAuthMapper.selectOne(queryWrapper2);
        // If the new owner had no row for this file, a fresh owner row is inserted; otherwise the
        // existing row is promoted.
        if (null == sysFilesAuth){
            filesAuth.setUserId(sysFilesVo.getMsgTo());
            filesAuth.setFileId(sysFilesVo.getFileId());
            sysFilesAuthMapper.insert(filesAuth);
        }else {
            sysFilesAuthMapper.update(filesAuth,queryWrapper2);
        }
        // 发送消息
        LoginUser user = sysBaseApi.getUserById(sysFilesVo.getUserId());
        LoginUser toUser = sysBaseApi.getUserById(sysFilesVo.getMsgTo());
        // If fileId matches no row, sysFiles is null and building the message text throws.
        SysFiles sysFiles = sysFilesMapper.selectById(sysFilesVo.getFileId());
        String content = "您在共享文件夹 "+sysFiles.getFileName()+"的权限被@"+user.getRealname()+"调整为拥有者。";
        this.sendMessage(content, toUser.getUsername());

        // 数据日志
        JSONObject json = new JSONObject();
        // userId holds the former owner's id, which getDetailLog later resolves into user data;
        // otherUserData keeps a snapshot of the new owner.
        json.put("type", "changeSharedFile");
        json.put("userId", user.getId());
        json.put("otherUserData", this.toUserMap(toUser));
        json.put("fileName", sysFiles.getFileName());
        this.addDataLog(sysFiles.getId(), json.toJSONString());
    }

    /**
     * Builds a small display map for a log entry, passing the username as the fallback for an
     * empty realname.
     */
    private Map<String, String> toUserMap(LoginUser user){
        Map<String, String> map = new HashMap<>();
        map.put("realname",oConvertUtils.getString(user.getRealname(), user.getUsername()));
        map.put("phone",user.getPhone());
        map.put("avatar",user.getAvatar());
        return map;
    }

    @Override
    public void addAuthUser(String userData, String fileId) {
        // userData is a JSON array of objects with id, authority, realname and avatar. A null or
        // empty string does nothing at all.
        if (oConvertUtils.isNotEmpty(userData)){
            JSONArray json = JSONArray.parseArray(userData);
            StringBuilder strBuilder = new StringBuilder();
            StringBuilder idBuilder = new StringBuilder();
            for (int i = 0; i < json.size(); i++) {
                String userId = json.getJSONObject(i).getString("id");
                String authority = json.getJSONObject(i).getString("authority");
                String realname = json.getJSONObject(i).getString("realname");
                String avatar = json.getJSONObject(i).getString("avatar");
                SysFilesAuth sysFilesAuth = new SysFilesAuth();
                sysFilesAuth.setFileId(fileId);
                sysFilesAuth.setUserId(userId);
                sysFilesAuth.setAuthority(authority);
                // No check is made for an existing row, so listing a user who already has access
                // inserts a second row.
                sysFilesAuthMapper.insert(sysFilesAuth);
                idBuilder.append(userId).append(",");
                strBuilder.append(realname).append(",");
                if (oConvertUtils.isEmpty(avatar)){
                    avatar = "null";
                }
            }
            // 数据日志
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "addUser");
            // idBuilder ends with a trailing comma, which this cuts off; for ids a and b, "a,b,"
            // becomes "a,b". An empty array "[]" leaves idBuilder empty, so lastIndexOf returns -1
            // and substring throws.
            jsonObject.put("userId",idBuilder.substring(0,idBuilder.lastIndexOf(",")));
            this.addDataLog(fileId, jsonObject.toJSONString());

            String userId = idBuilder.substring(0,idBuilder.lastIndexOf(","));
            // The ids are resolved to usernames and joined with commas, so one message goes to
            // every added user.
            List<UserAccountInfo> userList = sysBaseApi.queryAllUserByIds(userId.split(","));
            String userIds = userList.stream().map(UserAccountInfo::getUsername).collect(Collectors.joining(","));
            // 发送消息
            // 获取当前登录用户信息
            Subject subject = SecurityUtils.getSubject();
            // The Shiro principal is cast to LoginUser and fetched again by id to get the current
            // realname used in the message.
            LoginUser principal = (LoginUser) subject.getPrincipal();
            LoginUser user = sysBaseApi.getUserById(principal.getId());
            SysFiles sysFiles = sysFilesMapper.selectById(fileId);
            String content = "您被@"+user.getRealname()+" 加入到共享文件夹 "+sysFiles.getFileName()+",权限为可编辑。";
            this.sendMessage(content, userIds);
        }
    }

    @Override
    public SysFilesVo getFileDetail(String fileId) {
        return sysFilesAuthMapper.getFileDetail(fileId);
    }

    @Override
    public List<SysFileLogVo> getDetailLog(String fileId) {
        // For each log whose content has a "userId" key, the comma-separated ids are looked up and
        // attached as "userData". For example, {"type":"addUser","userId":"a,b"} gains two user
        // maps. Only users returned by the lookup appear.
        List<SysFileLogVo> detailLog = sysFilesAuthMapper.getDetailLog(fileId);
        for (SysFileLogVo sysFileLogVo : detailLog) {
            String dataContent = sysFileLogVo.getDataContent();
            if (oConvertUtils.isNotEmpty(dataContent)){
                JSONObject json = JSONObject.parseObject(dataContent);
                Object userId = json.get("userId");
                if (null != userId){
                    String[] userIds = userId.toString().split(",");
                    List<UserAccountInfo> userList = sysBaseApi.queryAllUserByIds(userIds);
                    List<Map<String, String>> list = new ArrayList<>();
                    for (UserAccountInfo user : userList) {
                        Map<String, String> map = new HashMap<>(5);
                        map.put("id",user.getId());
                        map.put("realname",user.getRealname());
                        map.put("avatar",user.getAvatar());
                        map.put("phone",user.getPhone());
                        list.add(map);
                    }
                    json.put("userData", list);
                    // The enriched JSON replaces the stored content only in the returned objects.
                    sysFileLogVo.setDataContent(json.toJSONString());
                }
            }
        }
        return detailLog;
    }


    @Override
    public void insertFileDataLog(SysFilesVo sysFilesVo, String authority) {
        // 数据日志
        JSONObject json = new JSONObject();
        json.put("oldAuthority", authority);
        json.put("newAuthority", sysFilesVo.getAuthority());
        json.put("type", "changeAuth");
        json.put("userId", sysFilesVo.getUserId());
        this.addDataLog(sysFilesVo.getFileId(), json.toJSONString());
    }

    @Override
    public SysFiles getTenantId(String userId, String rootId) {
        return sysFilesAuthMapper.getTenantId(userId, rootId);
    }

    /**
     * Every log from this service is saved with table "sys_files" and type "files", using the file
     * id as dataId.
     */
    public void addDataLog(String dataId, String content){
        DataLogDTO dataLog = new DataLogDTO();
        dataLog.setDataId(dataId);
        dataLog.setTableName("sys_files");
        dataLog.setType("files");
        dataLog.setContent(content);
        sysBaseApi.saveDataLog(dataLog);
    }

    @Override
    public void sendMsgRemoveContent(String fileId,String userId) {
        // 发送消息
        // 获取当前登录用户信息
        Subject subject = SecurityUtils.getSubject();
        LoginUser principal = (LoginUser) subject.getPrincipal();
        LoginUser user = sysBaseApi.getUserById(principal.getId());
        LoginUser toUser = sysBaseApi.getUserById(userId);
        SysFiles sysFiles = sysFilesMapper.selectById(fileId);
        String content = "您被@"+user.getRealname()+"移出了共享文件夹 "+sysFiles.getFileName();
        this.sendMessage(content, toUser.getUsername());
    }

    /**
     * toUser can be a single username or a comma-joined list, as addAuthUser passes. The text is
     * used as both title and content, with an empty data map and "system" as sender.
     */
    private void sendMessage(String content, String toUser){
        MessageDTO messageDto = new MessageDTO();
        messageDto.setToAll(false);
        messageDto.setToUser(toUser);
        messageDto.setFromUser("system");
        messageDto.setTitle(content);
        messageDto.setData(new HashMap<String, Object>());
        messageDto.setType("system");
        messageDto.setContent(content);
        sysBaseApi.sendTemplateMessage(messageDto);
    }

}
