/*
 * Stores and queries per-form permission records of field, button and data type through the
 * MyBatis-Plus base service, and turns them into query conditions or transfer-list payloads.
 * Lookups filter by form code, permission type and status, and workflow-node rules are converted
 * into the same record shape without being saved. User, role and department data from sysBaseAPI
 * is passed to DesignFormAuthUtils to decide which records apply to a user. The admin-view
 * builders list all matching records first, then add a scope condition to the same wrapper and
 * list again, so the order of those two queries decides which keys count as selected.
 */
package org.jeecg.modules.online.desform.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.online.desform.constant.PermissionTypeEnum;
import org.jeecg.modules.online.desform.entity.DesignFormAuth;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.export.DesignFormAuthUtils;
import org.jeecg.modules.online.desform.mapper.DesignFormAuthMapper;
import org.jeecg.modules.online.desform.service.IDesignFormAuthService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.vo.ExtActProcessNodeAuth;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 表单权限授权表 服务实现类
 * </p>
 *
 */
@Service("designFormAuthServiceImpl")
public class DesignFormAuthServiceImpl extends ServiceImpl<DesignFormAuthMapper, DesignFormAuth> implements IDesignFormAuthService {

    /**
     * Source of the user, role and department lookups that getUserInfoByUsername combines.
     */
    @Autowired
    ISysBaseAPI sysBaseAPI;

    @Autowired
    private IDesignFormService designFormService;

    /**
     * Common starting filter on form code; callers add further eq conditions to the returned
     * wrapper, and all of them are ANDed.
     */
    private LambdaQueryWrapper<DesignFormAuth> buildCodeWrapper(String desformCode) {
        LambdaQueryWrapper<DesignFormAuth> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DesignFormAuth::getDesformCode, desformCode);
        return wrapper;
    }

    @Override
    public List<DesignFormAuth> queryByCode(String desformCode, boolean isGroup) {
        LambdaQueryWrapper<DesignFormAuth> wrapper = buildCodeWrapper(desformCode);
        // With isGroup true only records with authType "1" and permission type "field" are
        // returned; with false every record of the form code is returned.
        if (isGroup) {
            wrapper.eq(DesignFormAuth::getAuthType, "1");
            wrapper.eq(DesignFormAuth::getPermissionType, "field");
        }
        List<DesignFormAuth> list = this.list(wrapper);
        return list;
    }

    @Override
    public List<DesignFormAuth> queryByCode(String desformCode) {
        return queryByCode(desformCode, false);
    }

    @Override
    public List<DesignFormAuth> queryByCodeAndAuthComKey(String desformCode, String authComKey) {
        LambdaQueryWrapper<DesignFormAuth> wrapper = buildCodeWrapper(desformCode);
        wrapper.eq(DesignFormAuth::getAuthComKey, authComKey);
        List<DesignFormAuth> authList = this.list(wrapper);
        return authList;
    }

    @Override
    public List<DesignFormAuth> queryByTaskId(String desformCode, String taskId) {
        // Node rules come from a custom mapper query keyed by form code and task id; the loop
        // below only maps them into records and writes nothing.
        List<ExtActProcessNodeAuth> queryAuthList = baseMapper.selectByTaskId(desformCode, taskId);
        // 流程节点授权信息转换
        List<DesignFormAuth> authList = new ArrayList<>(queryAuthList.size());
        for (ExtActProcessNodeAuth nodeAuth : queryAuthList) {
            DesignFormAuth auth = new DesignFormAuth();
            auth.setDesformCode(desformCode);
            // 规则编码处理：含有"::"时前半部分为子表key，后半部分为字段
            String ruleCode = nodeAuth.getRuleCode();
            // The first "::" splits a sub-table rule, e.g. "items::price" gives subKey "items" and
            // authField "price", where +2 skips the separator. A null or plain code becomes
            // authField unchanged with subTable false.
            if (ruleCode != null && ruleCode.indexOf("::") != -1) {
                auth.setSubKey(ruleCode.substring(0, ruleCode.indexOf("::")));
                auth.setSubTable(true);
                auth.setAuthField(ruleCode.substring(ruleCode.indexOf("::") + 2));
            } else {
                auth.setAuthField(ruleCode);
                auth.setSubTable(false);
            }
            String authComKey = nodeAuth.getDesformComKey();
            auth.setAuthComKey(authComKey);
            auth.setAuthTitle(nodeAuth.getRuleName());
            String ruleType = nodeAuth.getRuleType();
            // 根据节点状态与规则类型设置授权范围
            if ("0".equals(nodeAuth.getStatus())) {
                if ("1".equals(ruleType)) {
                    auth.setAuthScopeIsAll("N");
                } else {
                    auth.setAuthScopeIsAll("Y");
                }
            } else {
                if ("1".equals(ruleType)) {
                    auth.setAuthScopeIsAll("Y");
                } else {
                    auth.setAuthScopeIsAll("N");
                }
            }
            // Every converted record is forced to field permission and status 1, with authType
            // copied from ruleType.
            auth.setAuthType(ruleType);
            auth.setPermissionType("field");
            auth.setStatus(1);
            authList.add(auth);
        }
        return authList;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean updateBatch(List<DesignFormAuth> auths) {
        // Each record is updated on its own, but inside one transaction, so an exception rolls
        // back the earlier updates; true is returned whatever the row counts were.
        for (DesignFormAuth designFormAuth : auths) {
            LambdaQueryWrapper<DesignFormAuth> wrapper = new LambdaQueryWrapper<>();
            // Without an id, rows are matched by form code and component key, plus authType when
            // given. Without authType, one update can hit both the read row and the write row that
            // initialAuthInfo creates.
            if (StringUtils.isEmpty(designFormAuth.getId())) {
                wrapper.eq(DesignFormAuth::getDesformCode, designFormAuth.getDesformCode());
                wrapper.eq(DesignFormAuth::getAuthComKey, designFormAuth.getAuthComKey());
                // authType为空时不参与匹配
                if (!StringUtils.isEmpty(designFormAuth.getAuthType())) {
                    wrapper.eq(DesignFormAuth::getAuthType, designFormAuth.getAuthType());
                }
            } else {
                wrapper.eq(DesignFormAuth::getId, designFormAuth.getId());
            }
            this.update(designFormAuth, wrapper);
        }
        return true;
    }

    @Override
    public JSONObject getUserInfoByUsername(String username) {
        // A missing user raises an exception here, which also ends queryButtonsAuth and
        // queryDataAuth.
        LoginUser userByName = sysBaseAPI.getUserByName(username);
        if (userByName == null) {
            throw new JeecgBootException("用户不存在");
        }
        // 所属角色
        List<String> roles = sysBaseAPI.getRolesByUsername(username);
        // 所属部门
        List<String> departs = sysBaseAPI.getDepartIdsByUsername(username);
        // The keys "userInfo", "roles" and "departs" are the shape that queryDataAuth and the
        // DesignFormAuthUtils checks read.
        JSONObject res = new JSONObject(3);
        res.put("userInfo", userByName);
        res.put("roles", roles);
        res.put("departs", departs);
        return res;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean initialAuthInfo(DesignFormAuth auth) {
        // The incoming object is modified first so both copies share these defaults. It is then
        // copied into two rows differing only in authType, "1" and "2", saved together in one
        // transaction.
        auth.setAuthScopeIsAll("Y");
        if (auth.getSubTable() == null) {
            auth.setSubTable(false);
        }
        auth.setStatus(1);
        auth.setPermissionType("field");
        List<DesignFormAuth> list = new ArrayList<>();
        DesignFormAuth read = new DesignFormAuth();
        BeanUtils.copyProperties(auth, read);
        read.setAuthType("1");
        list.add(read);
        DesignFormAuth write = new DesignFormAuth();
        BeanUtils.copyProperties(auth, write);
        write.setAuthType("2");
        list.add(write);
        return this.saveBatch(list);
    }

    @Override
    public boolean checkPermissionType(String permissionType) {
        // Either returns true or throws, so add and edit below continue only for a recognized
        // value and otherwise pass the exception on.
        PermissionTypeEnum type = PermissionTypeEnum.getByValue(permissionType);
        if (type == null) {
            throw new JeecgBootException("不识别的permissionType值");
        }
        return true;
    }

    @Override
    public IPage<DesignFormAuth> pageList(Integer pageNo, Integer pageSize, Wrapper<DesignFormAuth> wrapper) {
        // Null paging values default to page 1 and size 10.
        if (pageNo == null) {
            pageNo = 1;
        }
        if (pageSize == null) {
            pageSize = 10;
        }
        // pageNo等于-1时不分页
        if (pageNo == -1) {
            IPage<DesignFormAuth> iPage = new Page<>();
            List<DesignFormAuth> list = this.list(wrapper);
            iPage.setRecords(list);
            iPage.setTotal(list.size());
            return iPage;
        } else {
            return page(new Page<DesignFormAuth>(pageNo, pageSize), wrapper);
        }
    }

    @Override
    public boolean addAuthByPermissionType(DesignFormAuth auth, String permissionType) {
        // 检查permissionType
        if (checkPermissionType(permissionType)) {
            // The permission type from the parameter overrides whatever the entity carried before
            // saving.
            auth.setPermissionType(permissionType);
            return super.save(auth);
        }
        return false;
    }

    @Override
    public boolean editAuthByPermissionType(DesignFormAuth auth, String permissionType) {
        // 检查permissionType
        if (checkPermissionType(permissionType)) {
            auth.setPermissionType(permissionType);
            // Button records are upserted by their matching fields. Other types need an existing
            // row with the given id, or an exception is thrown.
            if (PermissionTypeEnum.BUTTON.getValue().equals(permissionType)) {
                // 按钮权限时，按照表单ID、权限类型、授权字段去保存
                return saveOrUpdateByField(auth);
            } else {
                DesignFormAuth fromDb = super.getById(auth.getId());
                if (fromDb == null) {
                    throw new JeecgBootException("未找到对应实体");
                }
                return super.updateById(auth);
            }
        }
        return false;
    }

    /**
     * 按权限类型、表单ID、表单编码和授权字段匹配，已存在则更新，否则新增
     */
    public boolean saveOrUpdateByField(DesignFormAuth auth) {
        // The match key is permission type, form id, form code and authorization field, all ANDed.
        LambdaQueryWrapper<DesignFormAuth> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DesignFormAuth::getPermissionType, auth.getPermissionType());
        wrapper.eq(DesignFormAuth::getDesformId, auth.getDesformId());
        wrapper.eq(DesignFormAuth::getDesformCode, auth.getDesformCode());
        // 表单授权字段
        wrapper.eq(DesignFormAuth::getAuthField, auth.getAuthField());
        DesignFormAuth fromDb = super.getOne(wrapper);
        if (fromDb == null) {
            // Status defaults to 1 only on insert; an update keeps the given value, which may be
            // null.
            if (auth.getStatus() == null) {
                auth.setStatus(1);
            }
            return super.save(auth);
        } else {
            // The update reuses the lookup wrapper, so it writes to every row with the same key
            // values.
            return super.update(auth, wrapper);
        }
    }

    @Override
    public JSONObject queryButtonsAuth(String desformCode, String username) {
        LambdaQueryWrapper<DesignFormAuth> wrapper = new LambdaQueryWrapper<>();
        // Only enabled button records of the form are read, then combined with the user's roles
        // and departments into a map.
        wrapper.eq(DesignFormAuth::getPermissionType, PermissionTypeEnum.BUTTON.getValue());
        wrapper.eq(DesignFormAuth::getDesformCode, desformCode);
        wrapper.eq(DesignFormAuth::getStatus, 1);
        List<DesignFormAuth> list = this.list(wrapper);
        JSONObject userInfoSuit = getUserInfoByUsername(username);
        JSONObject buttonsMap = DesignFormAuthUtils.buildAuthMap(list, userInfoSuit);
        return buttonsMap;
    }

    @Override
    public JSONArray queryDataAuth(String desformCode, String username, QueryWrapper<DesignFormData> queryWrapper, JSONArray superQueryList) {
        LambdaQueryWrapper<DesignFormAuth> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DesignFormAuth::getPermissionType, PermissionTypeEnum.DATA.getValue());
        wrapper.eq(DesignFormAuth::getDesformCode, desformCode);
        wrapper.eq(DesignFormAuth::getStatus, 1);
        List<DesignFormAuth> list = this.list(wrapper);
        JSONObject userInfoSuit = getUserInfoByUsername(username);
        JSONObject userInfo = userInfoSuit.getJSONObject("userInfo");
        // Records for which isAuthorized reports false are skipped, so they add no condition.
        for (DesignFormAuth designFormAuth : list) {
            boolean isAuthed = DesignFormAuthUtils.isAuthorized(designFormAuth, userInfoSuit);
            if (!isAuthed) {
                continue;
            }
            JSONObject authToDataInAllLine = null;
            String authField = designFormAuth.getAuthField();
            String authValue = designFormAuth.getAuthValue();
            // Stored values are passed through getSqlRuleValue before use as a condition value.
            authValue = QueryGenerator.getSqlRuleValue(authValue);
            // 基础字段授权直接加入查询条件、自定义字段加入superQueryList
            if ("create_by".equals(authField) || "create_time".equals(authField) || "update_by".equals(authField) || "update_time".equals(authField)) {
                QueryGenerator.addEasyQuery(queryWrapper, authField, QueryRuleEnum.getByValue(designFormAuth.getAuthType()), authValue);
            } else {
                // 已存在同一字段的条件时覆盖，否则追加
                boolean containField = false;
                for (int i = 0; i < superQueryList.size(); i++) {
                    JSONObject searchRule = superQueryList.getJSONObject(i);
                    if (authField.equals(searchRule.getString("field"))) {
                        authToDataInAllLine = searchRule;
                        containField = true;
                        break;
                    }
                }
                if (authToDataInAllLine == null) {
                    authToDataInAllLine = new JSONObject();
                }
                authToDataInAllLine.put("field", authField);
                authToDataInAllLine.put("rule", designFormAuth.getAuthType());
                authToDataInAllLine.put("val", authValue);
                if (!containField) {
                    superQueryList.add(authToDataInAllLine);
                }
            }
        }
        return superQueryList;
    }

    @Override
    public Result buildResultByPermissionType(String authScopeField, String authScopeCode, DesignFormAuth designFormAuth, String permissionType, String desformCode, HttpServletRequest request) {
        PermissionTypeEnum typeEnum = PermissionTypeEnum.getByValue(permissionType);
        if (typeEnum != null) {
            // Clearing these entity properties keeps initQueryWrapper from adding them itself. The
            // explicit conditions below set them, while request parameters may add more filters.
            designFormAuth.setDesformCode(null);
            designFormAuth.setPermissionType(null);
            QueryWrapper<DesignFormAuth> queryWrapper = QueryGenerator.initQueryWrapper(designFormAuth, request.getParameterMap());
            // 构建查询条件
            queryWrapper.eq("desform_code", desformCode);
            queryWrapper.eq("permission_type", permissionType);
            // Records marked "Y" for scope are left out of every list this method builds.
            queryWrapper.ne("auth_scope_is_all", "Y");
            if (PermissionTypeEnum.DATA == typeEnum || PermissionTypeEnum.FIELD == typeEnum) {
                return buildDataFieldResult(queryWrapper, authScopeField, authScopeCode, typeEnum);
            } else if (PermissionTypeEnum.BUTTON == typeEnum) {
                return buildButtonResult(queryWrapper, authScopeField, authScopeCode);
            }
        }
        // Reached for an unrecognized value, since every recognized type returns in a branch
        // above.
        return Result.error("不识别的permissionType值：" + permissionType);
    }

    @Override
    public Result buildDataFieldResult(QueryWrapper<DesignFormAuth> queryWrapper, String authScopeField, String authScopeCode, PermissionTypeEnum perType) {
        // 先查询全部设置过的字段权限
        queryWrapper.eq("status", 1);
        List<DesignFormAuth> authAllList = super.list(queryWrapper);
        // 加入当前组的 WHERE 授权条件（角色、部门、用户）
        queryWrapper.and(tempQueryWrapper -> spliceAuthScopeWrapper(tempQueryWrapper, authScopeField, authScopeCode));
        // 在限定【授权用户】下，已设置过的字段权限，已设置将显示在右侧穿梭框
        List<DesignFormAuth> authedList = super.list(queryWrapper);
        JSONArray recordsArray = new JSONArray();
        String title;
        JSONObject record;
        for (DesignFormAuth auth : authAllList) {
            record = new JSONObject(3);
            record.put("key", auth.getId());
            title = auth.getAuthTitle();
            // Sub-table entries are prefixed with their sub title, and field permissions also get
            // a suffix by authType. For example, sub title "Items", title "Price" and authType "1"
            // give "Items#Price（可见）".
            if (auth.getSubTable() != null && auth.getSubTable()) {
                title = auth.getSubTitle() + "#" + title;
            }
            if (PermissionTypeEnum.FIELD == perType) {
                if ("1".equals(auth.getAuthType())) {
                    title = title + "（可见）";
                } else {
                    title = title + "（可编辑）";
                }
            }
            record.put("title", title);
            record.put("authField", auth.getAuthField());
            record.put("scopeValue", auth.getAuthScopeRolesVal());
            record.put("authScopeIsAll", auth.getAuthScopeIsAll());
            recordsArray.add(record);
        }
        JSONObject result = new JSONObject(2);
        result.put("records", recordsArray);
        List<String> keys = authedList.stream().map(DesignFormAuth::getId).collect(Collectors.toList());
        result.put("targetKeys", keys);
        return Result.ok(result);
    }

    @Override
    public Result buildButtonResult(QueryWrapper<DesignFormAuth> queryWrapper, String authScopeField, String authScopeCode) {
        // 先查询全部设置过的按钮权限
        List<DesignFormAuth> authAllList = super.list(queryWrapper);
        // 合并全新按钮权限初始值与已设置的按钮权限
        List<DesignFormAuth> buttonList = DesignFormAuthUtils.mergeAuths(DesignFormAuthUtils.getNewButtonList(), authAllList);
        // 加入当前组的 WHERE 授权条件（角色、部门、用户）
        queryWrapper.and(tempQueryWrapper -> spliceAuthScopeWrapper(tempQueryWrapper, authScopeField, authScopeCode));
        // 在限定【授权用户】下，已设置过的字段权限，已设置将显示在右侧穿梭框
        List<DesignFormAuth> authedList = super.list(queryWrapper);
        JSONArray recordsArray = new JSONArray();
        // Only enabled entries without "Y" scope are shown; targetKeys still comes from the
        // database query, not from this filtered list.
        buttonList.forEach(auth -> {
            // 已禁用或者全选的不显示
            if (auth.getStatus() == 1 && !"Y".equals(auth.getAuthScopeIsAll())) {
                JSONObject buttonObj = new JSONObject(5);
                buttonObj.put("key", auth.getId());
                buttonObj.put("title", auth.getAuthTitle());
                buttonObj.put("authField", auth.getAuthField());
                buttonObj.put("scopeValue", auth.getAuthScopeRolesVal());
                buttonObj.put("authScopeIsAll", auth.getAuthScopeIsAll());
                recordsArray.add(buttonObj);
            }
        });
        JSONObject result = new JSONObject(2);
        result.put("records", recordsArray);
        List<String> keys = authedList.stream().map(DesignFormAuth::getId).collect(Collectors.toList());
        result.put("targetKeys", keys);
        return Result.ok(result);
    }

    @Override
    public QueryWrapper<DesignFormAuth> spliceAuthScopeWrapper(QueryWrapper<DesignFormAuth> queryWrapper, String fieldName, String code) {
        // 验证授权范围权限（逗号分隔的多值字段中包含code）
        queryWrapper.eq(fieldName, code)
                .or()
                .like(fieldName, "," + code + ",")
                .or()
                .likeLeft(fieldName, "," + code) // 以 ",code" 结尾
                .or()
                .likeRight(fieldName, code + ","); // 以 "code," 开头
        // Returns the same wrapper it was given, now carrying the OR group.
        return queryWrapper;
    }
}
