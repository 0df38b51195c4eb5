/*
 * Manages per-user access rights on shared files and folders, and the change log kept for each
 * file. Rows that link a user, a file and an authority level are read and written through the auth
 * mapper, and star flags are looked up from the file-operation records. Adding users and changing
 * authority each write a JSON entry to the data log through addSysDataLog. getDetailLog later
 * reads those entries back and expands their comma-separated user ids into user details.
 */
package org.jeecg.modules.system.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.system.entity.SysDataLog;
import org.jeecg.modules.system.entity.SysFiles;
import org.jeecg.modules.system.entity.SysFilesAuth;
import org.jeecg.modules.system.entity.SysFilesOperate;
import org.jeecg.modules.system.entity.SysUser;
import org.jeecg.modules.system.mapper.SysDataLogMapper;
import org.jeecg.modules.system.mapper.SysFilesAuthMapper;
import org.jeecg.modules.system.mapper.SysFilesOperateMapper;
import org.jeecg.modules.system.mapper.SysUserMapper;
import org.jeecg.modules.system.service.ISysFilesAuthService;
import org.jeecg.modules.system.vo.SysFileLogVo;
import org.jeecg.modules.system.vo.SysFilesAuthVo;
import org.jeecg.modules.system.vo.SysFilesVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysFilesAuthServiceImpl extends ServiceImpl<SysFilesAuthMapper, SysFilesAuth> implements ISysFilesAuthService {

    @Autowired
    private SysFilesAuthMapper sysFilesAuthMapper;

    @Autowired
    private SysDataLogMapper sysDataLogMapper;

    @Autowired
    private SysUserMapper sysUserMapper;

    @Autowired
    private SysFilesOperateMapper filesOperateMapper;

    @Override
    public List<SysFilesAuthVo> getIzRootFolderList(String userId, String tenantId) {
        // The mapper returns the root folders visible to this user in this tenant; each one is
        // then decorated with the user's own star flag.
        List<SysFilesAuthVo> rootFolderList = sysFilesAuthMapper.getIzRootFolderList(userId, tenantId);

        //查询是否被收藏
        for (SysFilesAuthVo sysFilesAuthVo : rootFolderList) {
            // One query per folder: the star record is keyed by operate type "star", the user and
            // the folder's file id, and only the izStar column is read.
            LambdaQueryWrapper<SysFilesOperate> query = new LambdaQueryWrapper<>();
            query.eq(SysFilesOperate::getOperateType, "star");
            query.eq(SysFilesOperate::getUserId, userId);
            query.eq(SysFilesOperate::getFileId, sysFilesAuthVo.getFileId());
            query.select(SysFilesOperate::getIzStar);
            SysFilesOperate operate = filesOperateMapper.selectOne(query);
            // A folder the user never starred has no record, so it reports "0" instead of null.
            if(null == operate){
                sysFilesAuthVo.setIzStar("0");
            }else{
                sysFilesAuthVo.setIzStar(operate.getIzStar());
            }
        }
        return rootFolderList;
    }

    @Override
    public List<SysFiles> searchFolder(String searchText, String userId) {
        return sysFilesAuthMapper.searchFolder(searchText, userId);
    }

    @Override
    public List<SysFilesAuthVo> getShareUser(String fileId) {
        List<SysFilesAuthVo> shareUser = sysFilesAuthMapper.getShareUser(fileId);
        // The comparator looks only at the first element: it returns -1 when that element's
        // authority is "owner" and 0 otherwise, which moves owner rows ahead of the rest.
        shareUser.sort((o1, o2) -> {
            if ("owner".equals(o1.getAuthority())) {
                return -1;
            } else {
                return 0;
            }
        });
        return shareUser;
    }

    @Override
    public void entrustedFolder(SysFilesVo sysFilesVo) {
        //先将转移者权限更改为管理员
        LambdaQueryWrapper<SysFilesAuth> query = new LambdaQueryWrapper<>();
        // The current holder is matched by both user id and file id, so only that user's right on
        // this one file changes.
        query.eq(SysFilesAuth::getUserId, sysFilesVo.getUserId()).eq(SysFilesAuth::getFileId, sysFilesVo.getFileId());
        SysFilesAuth sysFilesAuth = new SysFilesAuth();
        sysFilesAuth.setAuthority("admin");
        // The entity carries only an authority, and MyBatis-Plus by default updates only non-null
        // fields, so just the authority column becomes "admin".
        sysFilesAuthMapper.update(sysFilesAuth, query);
        //再将被转移者权限更改为拥有者
        LambdaQueryWrapper<SysFilesAuth> authQuery = new LambdaQueryWrapper<>();
        authQuery.eq(SysFilesAuth::getUserId, sysFilesVo.getMsgTo()).eq(SysFilesAuth::getFileId, sysFilesVo.getFileId());
        // The same entity is reused for the second step; it still holds no user or file id at this
        // point, so the update below again changes only the authority.
        sysFilesAuth.setAuthority("owner");
        // The receiving user may have no right on the file yet, so this decides between inserting
        // a new owner row and promoting the existing one.
        SysFilesAuth auth = sysFilesAuthMapper.selectOne(authQuery);
        if (null == auth) {
            // User and file ids are filled in only for the insert, because a new row needs them
            // while the update finds its row through authQuery.
            sysFilesAuth.setUserId(sysFilesVo.getMsgTo());
            sysFilesAuth.setFileId(sysFilesVo.getFileId());
            sysFilesAuthMapper.insert(sysFilesAuth);
        } else {
            sysFilesAuthMapper.update(sysFilesAuth, authQuery);
        }
    }

    @Override
    public void addAuthUser(String userData, String fileId) {
        // An empty or null userData writes nothing: no rights and no log entry.
        if(oConvertUtils.isNotEmpty(userData)){
            JSONArray jsonArray = JSONArray.parseArray(userData);
            StringBuilder nameBuilder = new StringBuilder();
            StringBuilder idBuilder = new StringBuilder();
            String id;
            String authority;
            String realname;
            String avatar;
            for (int i = 0; i < jsonArray.size(); i++) {
                // Each array element is expected to be an object with id, authority, realname and
                // avatar; every element becomes its own auth row for this file.
                id = jsonArray.getJSONObject(i).getString("id");
                authority = jsonArray.getJSONObject(i).getString("authority");
                realname = jsonArray.getJSONObject(i).getString("realname");
                avatar = jsonArray.getJSONObject(i).getString("avatar");
                SysFilesAuth sysFilesAuth = new SysFilesAuth();
                sysFilesAuth.setFileId(fileId);
                sysFilesAuth.setUserId(id);
                sysFilesAuth.setAuthority(authority);
                sysFilesAuthMapper.insert(sysFilesAuth);
                // Ids are joined with a trailing comma, e.g. users "u1" and "u2" give "u1,u2,",
                // which is trimmed below.
                idBuilder.append(id).append(",");
                nameBuilder.append(realname).append(",");

                if(oConvertUtils.isEmpty(avatar)){
                    avatar = "null";
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "addUser");
            // Cutting at the last comma drops the trailing separator, so "u1,u2," is logged as
            // "u1,u2".
            jsonObject.put("userId", idBuilder.substring(0, idBuilder.lastIndexOf(",")));
            // One "addUser" log entry records every user added in this call, not one entry per
            // user.
            addSysDataLog(fileId, jsonObject.toJSONString());
        }
    }

    @Override
    public SysFilesVo getFileDetail(String fileId) {
        return sysFilesAuthMapper.getFileDetail(fileId);
    }

    @Override
    public List<SysFileLogVo> getDetailLog(String fileId) {
        // Each log row's dataContent is JSON written by addAuthUser or insertFileDataLog; rows
        // with a userId field are enriched in place.
        List<SysFileLogVo> detailLogList = sysFilesAuthMapper.getDetailLog(fileId);
        for (SysFileLogVo logVo : detailLogList) {
            String dataContent = logVo.getDataContent();
            if(oConvertUtils.isNotEmpty(dataContent)){
                JSONObject jsonObject = JSONObject.parseObject(dataContent);
                Object userIdOb = jsonObject.get("userId");
                if(null != userIdOb){
                    // userId holds comma-separated ids, e.g. "u1,u2" becomes ["u1","u2"], which
                    // are loaded in one batch query.
                    List<SysUser> users = sysUserMapper.selectBatchIds(Arrays.asList(userIdOb.toString().split(",")));
                    List<Map<String, String>> list = new ArrayList<>();
                    for (SysUser user : users) {
                        // Each user is reduced to id, realname, avatar and phone for the client.
                        Map<String, String> map = new HashMap<>(5);
                        map.put("id", user.getId());
                        map.put("realname", user.getRealname());
                        map.put("avatar", user.getAvatar());
                        map.put("phone", user.getPhone());
                        list.add(map);
                    }
                    // The resolved users are added under "userData" next to the original fields,
                    // and the JSON is written back into the log row's dataContent.
                    jsonObject.put("userData", list);
                    logVo.setDataContent(jsonObject.toJSONString());
                }
            }
        }
        return detailLogList;
    }

    @Override
    public void insertFileDataLog(SysFilesVo sysFilesVo, String authority) {
        JSONObject jsonObject = new JSONObject();
        // The caller passes the previous authority, while the new one comes from the VO, so the
        // entry records both sides of the change.
        jsonObject.put("oldAuthority", authority);
        jsonObject.put("newAuthority", sysFilesVo.getAuthority());
        jsonObject.put("type", "changeAuth");
        jsonObject.put("userId", sysFilesVo.getUserId());
        addSysDataLog(sysFilesVo.getFileId(), jsonObject.toJSONString());
    }

    @Override
    public SysFiles getTenantId(String userId, String rootId) {
        return sysFilesAuthMapper.getTenantId(userId, rootId);
    }

    /**
     * Shared writer for every file log entry: the file id becomes the data id, and the table and
     * type are fixed, so getDetailLog can find the entries by file.
     */
    public void addSysDataLog(String fileId, String json) {
        SysDataLog sysDataLog = new SysDataLog();
        sysDataLog.setDataId(fileId);
        sysDataLog.setDataTable("sys_files");
        sysDataLog.setType("files");
        sysDataLog.setDataContent(json);
        sysDataLogMapper.insert(sysDataLog);
    }
}
