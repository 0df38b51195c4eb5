/*
 * Manages the design-form permission rows (field, button and data types) through MyBatis-Plus,
 * keyed by form code. On the write side, parseAuths expands one field into three rows by auth
 * type, updateBatch inserts or updates rows in one transaction, and the permission-type methods
 * add or edit single rows. On the read side, rows become what callers need: field rules from
 * workflow task nodes, button visibility and data filter conditions for a user, and transfer-list
 * results showing which rows already include a given role, department or user. User lookups go
 * through ISysBaseAPI and are cached in Redis for ten seconds, so checks made within that window
 * reuse one lookup.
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
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtil;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.PermissionTypeEnum;
import org.jeecg.modules.online.desform.entity.DesignFormAuth;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mapper.DesignFormAuthMapper;
import org.jeecg.modules.online.desform.service.IDesignFormAuthService;
import org.jeecg.modules.online.desform.util.AuthPermissionUtil;
import org.jeecg.modules.online.desform.vo.DesformAuthGroupVo;
import org.jeecg.modules.online.desform.vo.ExtActProcessNodeAuth;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 表单权限表
 *
 */
@Service("designFormAuthServiceImpl")
public class DesignFormAuthServiceImpl extends ServiceImpl<DesignFormAuthMapper, DesignFormAuth> implements IDesignFormAuthService {
    
	private static final Logger log = LoggerFactory.getLogger(DesignFormAuthServiceImpl.class);

    /**
     * Source of the user, role and department lookups in getUserInfoByUsername.
     */
    @Autowired
    ISysBaseAPI sysBaseApi;
    /**
     * Holds the per-user info cache that getUserInfoByUsername reads and writes; values are stored
     * as JSONObject and cast back on read.
     */
    @Autowired
    public RedisTemplate redisTemplate;

    /**
     * 构建根据表单编码查询的通用条件构造器
     * @param desformCode 表单编码
     * @return LambdaQueryWrapper
     */
    private LambdaQueryWrapper<DesignFormAuth> buildCodeWrapper(String desformCode) {
        // Shared base for queries by form code; callers add further conditions to the returned
        // wrapper, as queryByCodeAndAuthComKey does.
        LambdaQueryWrapper<DesignFormAuth> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DesignFormAuth::getDesformCode, desformCode);
        return wrapper;
    }

    /**
     * Enabled rows of any permission type; with isGroup true the delegate narrows this to field
     * rows of auth type 1.
     */
    @Override
    public List<DesignFormAuth> queryByCode(String desformCode, boolean isGroup) {
        return this.queryByCode(desformCode, null, isGroup, true);
    }

    /**
     * Conditions are added only for the flags that are set. isGroup replaces any permissionType
     * passed in with the field type, so a call with isGroup true and permissionType 'button' still
     * returns field rows. With isGroup false, statusIs1 false and an empty permissionType, every
     * row of the form is returned.
     */
    @Override
    public List<DesignFormAuth> queryByCode(String desformCode, String permissionType, boolean isGroup, boolean statusIs1) {
        LambdaQueryWrapper<DesignFormAuth> wrapper = buildCodeWrapper(desformCode);

        // 是否是仅查询分组权限
        if (isGroup) {
            wrapper.eq(DesignFormAuth::getAuthType, "1");
            permissionType = PermissionTypeEnum.FIELD.getValue();
        }

        // 是否仅查询启用的权限（选填）
        if (statusIs1) {
            wrapper.eq(DesignFormAuth::getStatus, CommonConstant.STATUS_1_INT);
        }

        // 是否通过权限类型进行查询（选填）
        if (oConvertUtils.isNotEmpty(permissionType)) {
            wrapper.eq(DesignFormAuth::getPermissionType, permissionType);
        }

        return this.list(wrapper);
    }

    @Override
    public List<DesignFormAuth> queryByCode(String desformCode) {
        // Same as queryByCode(code, false): enabled rows of every permission type and auth type.
        return this.queryByCode(desformCode, false);
    }

    @Override
    public List<DesformAuthGroupVo> queryByCodeMerge(String desformCode){
        // The merged grouping is done by the mapper's own query, not in this class.
        return baseMapper.selectByCodeMerge(desformCode);
    }

    @Override
    public List<DesignFormAuth> queryByCodeAndAuthComKey(String desformCode, String authComKey) {
        // Filters by form code and component key only; status and permission type are not checked.
        return this.list(buildCodeWrapper(desformCode).eq(DesignFormAuth::getAuthComKey, authComKey));
    }

    /**
     * Converts the workflow node rules returned for a task into field permission rows that are
     * built in memory and not saved. Each result is forced to permission type 'field' and status
     * 1, while auth type and title come straight from the rule.
     */
    @Override
    public List<DesignFormAuth> queryByTaskId(String desformCode, String taskId) {
        // 查询流程节点审批信息
        List<ExtActProcessNodeAuth> dbAuths = baseMapper.selectByTaskId(desformCode, taskId);

        // 将节点权限装换为设计器权限
        List<DesignFormAuth> resultAuths = new ArrayList<>(dbAuths.size());
        for (ExtActProcessNodeAuth dbAuth : dbAuths) {
            // 设计器权限
            DesignFormAuth designAuth = new DesignFormAuth();
            designAuth.setDesformCode(desformCode);

            // 转换字段编码（含子表）
            String authField = dbAuth.getRuleCode();
            // A rule code containing '::' names a sub-table field: 'sub1::price' gives subKey
            // 'sub1', subTable true and authField 'price'; a code without '::' is used whole.
            if (authField != null && authField.indexOf("::") != -1) {
                designAuth.setSubKey(authField.substring(0, authField.indexOf("::")));
                designAuth.setSubTable(true);
                designAuth.setAuthField(authField.substring(authField.indexOf("::") + 2));
            } else {
                designAuth.setAuthField(authField);
                designAuth.setSubTable(false);
            }

            // 设置其余信息
            designAuth.setAuthComKey(dbAuth.getDesformComKey());
            designAuth.setAuthTitle(dbAuth.getRuleName());

            // 是否全部权限，数字表达逻辑和文字表达逻辑相反（这里要相反翻译！）
            String authType = dbAuth.getRuleType();
            // Scope depends on status and rule type together: status '0' with rule type '1' gives
            // 'N', status '0' with any other type gives 'Y', and any other status reverses both
            // results.
            if ("0".equals(dbAuth.getStatus())) {
                if ("1".equals(authType)) {
                    designAuth.setAuthScopeIsAll("N");
                } else {
                    designAuth.setAuthScopeIsAll("Y");
                }
            } else {
                if ("1".equals(authType)) {
                    designAuth.setAuthScopeIsAll("Y");
                } else {
                    designAuth.setAuthScopeIsAll("N");
                }
            }

            // 权限类型
            designAuth.setAuthType(authType);

            // 是否必填
            if (dbAuth.getRequired() != null && dbAuth.getRequired()) {
                // A false or null required flag leaves the field untouched instead of setting it
                // to false.
                designAuth.setRequired(true);
            }

            // 权限分类
            designAuth.setPermissionType("field");

            // 权限状态
            designAuth.setStatus(1);

            // 添加至权限列表
            resultAuths.add(designAuth);
        }

        return resultAuths;
    }

    /**
     * Runs in one transaction, so a failure on any entry rolls back the whole list. Rows with an
     * id are updated by id. Rows without an id are inserted only when their auth type is '3'.
     * Otherwise they update whatever rows match form code, component key and, if given, auth type,
     * so an unmatched row without an id is neither inserted nor updated. Returns true once the
     * loop finishes.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateBatch(List<DesignFormAuth> auths) {
        for (DesignFormAuth auth : auths) {
            LambdaQueryWrapper<DesignFormAuth> wrapper = new LambdaQueryWrapper<>();
            // 没有Id的权限
            if (StringUtil.isEmpty(auth.getId())) {
                // 权限类型为3时直接新增
                if ("3".equals(auth.getAuthType())) {
                    if (auth.getStatus() == null) {
                        // New list-visible rows default to status DesformConstants.LEVEL_ZERO, the
                        // same default parseAuths applies.
                        auth.setStatus(DesformConstants.LEVEL_ZERO);
                    }
                    super.save(auth);
                    continue;
                } else {
                    // 设置更新条件
                    wrapper.eq(DesignFormAuth::getDesformCode, auth.getDesformCode());
                    wrapper.eq(DesignFormAuth::getAuthComKey, auth.getAuthComKey());
                    if (!StringUtil.isEmpty(auth.getAuthType())) {
                        wrapper.eq(DesignFormAuth::getAuthType, auth.getAuthType());
                    }
                }
            } else {
                // 已存在的权限，直接通过Id进行更新
                wrapper.eq(DesignFormAuth::getId, auth.getId());
            }

            // 更新权限信息
            this.update(auth, wrapper);
        }
        return true;
    }

    @Override
    public boolean deleteTempAuth(String desformCode) {
        // Deletes every row of the form whose status equals DesformConstants.LEVEL_TWO, across all
        // permission types.
        LambdaQueryWrapper<DesignFormAuth> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DesignFormAuth::getDesformCode, desformCode);
        wrapper.eq(DesignFormAuth::getStatus, DesformConstants.LEVEL_TWO);
        return this.remove(wrapper);
    }

    @Override
    public JSONObject getUserInfoByUsername(String username) {
        // Cache-aside lookup under 'sys:cache:desform:user_info::' plus the username. On a miss it
        // loads the user, clears the sensitive and status fields, adds role and department id
        // lists, and caches the result. The result has the keys userInfo, roles and departs, which
        // AuthPermissionUtil reads in the button and data checks.
        String desformUserInfoKey = String.format("sys:cache:desform:user_info::%s", username);
        if (redisTemplate.hasKey(desformUserInfoKey)) {
            log.info("[DesignForm Redis] 通过Redis缓存查询用户的权限配置，username={}", username);
            // 从缓存中查询
            return (JSONObject) redisTemplate.opsForValue().get(desformUserInfoKey);
        } else {
            log.info("[DesignForm DB] 通过数据库查询用户的权限配置，username={}", username);
        }

        // 查询用户信息
        LoginUser sysUser = sysBaseApi.getUserByName(username);
        if (sysUser == null) {
            throw new JeecgBootException("用户不存在");
        }
        // Blanked before caching, so these values are neither stored in Redis nor handed to
        // callers.
        sysUser.setPassword(null);
        sysUser.setUserIdentity(null);
        sysUser.setRelTenantIds(null);
        sysUser.setActivitiSync(null);
        sysUser.setStatus(null);
        sysUser.setClientId(null);
        sysUser.setDelFlag(null);
        sysUser.setPhone(null);
        sysUser.setTelephone(null);

        // 查询用户角色
        List<String> roleList = sysBaseApi.getRolesByUserId(sysUser.getId());

        // 查询用户部门
        List<String> departList = sysBaseApi.getDepartIdsByUserId(sysUser.getId());

        // 设置返回值
        JSONObject userInfo = new JSONObject(3);
        userInfo.put("userInfo", sysUser);
        userInfo.put("roles", roleList);
        userInfo.put("departs", departList);

        // 存入Redis中
        redisTemplate.opsForValue().set(desformUserInfoKey, userInfo, 10L, TimeUnit.SECONDS);
        return userInfo;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean initialAuthInfo(DesignFormAuth auth) {
        // Transactional, so the three rows from parseAuths are saved together or not at all.
        List<DesignFormAuth> resultAuths = this.parseAuths(auth);
        // 保存所有权限
        return this.saveBatch(resultAuths);
    }

    @Override
    public List<DesignFormAuth> parseAuths(DesignFormAuth auth) {
        // 权限范围
        auth.setAuthScopeIsAll("N");

        // 子表
        if (auth.getSubTable() == null) {
            auth.setSubTable(false);
        }

        // 权限状态
        if (auth.getStatus() == null) {
            auth.setStatus(DesformConstants.LEVEL_ZERO);
        }

        auth.setPermissionType(PermissionTypeEnum.FIELD.getValue());

        List<DesignFormAuth> resultAuths = new ArrayList<>();
        // 可见
        DesignFormAuth viewAuth = new DesignFormAuth();
        BeanUtils.copyProperties(auth, viewAuth);
        viewAuth.setAuthType("1");
        resultAuths.add(viewAuth);

        // 可编辑权限
        DesignFormAuth editAuth = new DesignFormAuth();
        BeanUtils.copyProperties(auth, editAuth);
        editAuth.setAuthType("2");
        resultAuths.add(editAuth);

        // 列表可见权限
        DesignFormAuth listAuth = new DesignFormAuth();
        BeanUtils.copyProperties(auth, listAuth);
        listAuth.setAuthType("3");
        resultAuths.add(listAuth);

        return resultAuths;
    }

    @Override
    public boolean checkPermissionType(String permissionType) {
        // Returns true for any value known to PermissionTypeEnum and throws otherwise, so callers
        // never receive false from it.
        PermissionTypeEnum byValue = PermissionTypeEnum.getByValue(permissionType);
        if (byValue != null) {
            return true;
        } else {
            throw new JeecgBootException("不识别的permissionType值");
        }
    }

    @Override
    public IPage<DesignFormAuth> pageList(Integer pageNo, Integer pageSize, Wrapper<DesignFormAuth> wrapper) {
        // Null page number and size default to 1 and 10. A page number of -1 turns paging off:
        // every matching row is returned in one Page whose total is the list size.
        if (pageNo == null) {
            pageNo = 1;
        }
        if (pageSize == null) {
            pageSize = 10;
        }
        if (pageNo == -1) {
            IPage<DesignFormAuth> page = new Page<>();
            List<DesignFormAuth> records = super.list(wrapper);
            page.setRecords(records);
            page.setTotal(records.size());
            return page;
        } else {
            IPage<DesignFormAuth> pageData = new Page<>(pageNo, pageSize);
            return super.page(pageData, wrapper);
        }
    }

    @Override
    public boolean addAuthByPermissionType(DesignFormAuth auth, String permissionType) {
        // Overwrites the auth's permission type with the checked value before inserting. An
        // unknown type throws inside checkPermissionType, so the false return is not reached.
        if (this.checkPermissionType(permissionType)) {
            auth.setPermissionType(permissionType);
            return super.save(auth);
        }
        return false;
    }

    @Override
    public boolean editAuthByPermissionType(DesignFormAuth auth, String permissionType) {
        if (this.checkPermissionType(permissionType)) {
            auth.setPermissionType(permissionType);

            // Button permissions go through saveOrUpdateAuth, which matches on form and field
            // rather than on id. Other types must already exist by id, or JeecgBootException is
            // thrown before the update.
            if (PermissionTypeEnum.BUTTON.getValue().equals(permissionType)) {
                // 按钮权限需要考虑是否已存在
                return saveOrUpdateAuth(auth);
            }
            if (super.getById(auth.getId()) == null) {
                throw new JeecgBootException("未找到对应实体");
            }
            return super.updateById(auth);
        }
        return false;
    }

    /**
     * Upsert keyed on permission type, form id, form code and auth field. A new row gets status
     * LEVEL_ZERO and scope 'N' when those are unset. An existing row is updated through the same
     * wrapper, so every row matching the four values is overwritten.
     */
    public boolean saveOrUpdateAuth(DesignFormAuth auth) {
        LambdaQueryWrapper<DesignFormAuth> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DesignFormAuth::getPermissionType, auth.getPermissionType());
        wrapper.eq(DesignFormAuth::getDesformId, auth.getDesformId());
        wrapper.eq(DesignFormAuth::getDesformCode, auth.getDesformCode());
        wrapper.eq(DesignFormAuth::getAuthField, auth.getAuthField());

        DesignFormAuth dbAuth = super.getOne(wrapper);
        // 不存在则新增
        if (dbAuth == null) {
            if (auth.getStatus() == null) {
                auth.setStatus(DesformConstants.LEVEL_ZERO);
            }
            if (oConvertUtils.isEmpty(auth.getAuthScopeIsAll())) {
                auth.setAuthScopeIsAll("N");
            }
            return super.save(auth);
        }
        return super.update(auth, wrapper);
    }

    @Override
    public JSONObject queryButtonsAuth(String desformCode, String username) {
        // 查询按钮权限
        LambdaQueryWrapper<DesignFormAuth> wrapper = new LambdaQueryWrapper<>();
        // Only enabled button rows (status LEVEL_ONE) of the form are loaded; AuthPermissionUtil
        // then decides visibility from the cached user info with its roles and departs.
        wrapper.eq(DesignFormAuth::getPermissionType, PermissionTypeEnum.BUTTON.getValue());
        wrapper.eq(DesignFormAuth::getDesformCode, desformCode);
        wrapper.eq(DesignFormAuth::getStatus, DesformConstants.LEVEL_ONE);
        List<DesignFormAuth> buttonAuths = super.list(wrapper);

        // 获取用户信息
        JSONObject userInfo = this.getUserInfoByUsername(username);

        // 判断按钮权限
        return AuthPermissionUtil.getButtonsAuth(buttonAuths, userInfo);
    }

    /**
     * Adds the user's data permission conditions to the given super query in place and returns
     * nothing. Rows whose scope excludes the user are skipped. A field already present among the
     * query items keeps its existing condition and contributes nothing more: with an item on
     * 'name' already present, a data rule on 'name' is dropped.
     */
    @Override
    public void queryDataAuth(String desformCode, String username, QueryWrapper<DesignFormData> queryWrapper, DesformSuperQuery superQuery) {
        // 查询数据权限
        LambdaQueryWrapper<DesignFormAuth> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DesignFormAuth::getPermissionType, PermissionTypeEnum.DATA.getValue());
        wrapper.eq(DesignFormAuth::getDesformCode, desformCode);
        wrapper.eq(DesignFormAuth::getStatus, DesformConstants.LEVEL_ONE);
        List<DesignFormAuth> allDataAuth = super.list(wrapper);

        // 获取用户信息
        JSONObject userInfo = this.getUserInfoByUsername(username);
        userInfo.getJSONObject("userInfo");

        // 判断用户对数据权限的范围
        for (DesignFormAuth dataAuth : allDataAuth) {
            // 判断数据权限范围是否包含当前用户
            if (!AuthPermissionUtil.isInAuthScope(dataAuth, userInfo)) {
                continue;
            }

            SuperQueryItem superItem = null;
            // 是否已存在查询条件
            boolean existFlag = false;
            String field = dataAuth.getAuthField();
            String value = QueryGenerator.getSqlRuleValue(dataAuth.getAuthValue());
            for (SuperQueryItem viewExistItem : superQuery.getQueryItems()) {
                // Items are matched by exact equality of the field name from the permission row.
                if (field.equals(viewExistItem.getField())) {
                    superItem = viewExistItem;
                    existFlag = true;
                    break;
                }
            }

            // 构建查询条件
            if (superItem == null) {
                String rule = dataAuth.getAuthType();
                // New items are built from a JSON object with field, rule, val and type, where
                // type defaults to 'string'.
                JSONObject superObject = new JSONObject();
                superObject.put("field", field);
                superObject.put("rule", rule);
                superObject.put("val", value);
                String type = dataAuth.getAuthValueType();
                if (oConvertUtils.isEmpty(type)) {
                    type = "string";
                }
                superObject.put("type", type);
                superItem = new SuperQueryItem(superObject);
            }

            // 不存在该字段的条件，则直接添加
            if (!existFlag) {
                superQuery.add(superItem);
            }
        }
    }

    /**
     * Builds a new AND-combined super query from the enabled data rows whose scope includes the
     * user, so every applicable rule must hold. Unlike queryDataAuth, it checks each rule against
     * QueryRuleEnum, skips and logs unknown ones, and calls setCustomSetTimestamp on each item it
     * adds.
     */
    @Override
    public DesformSuperQuery queryAuthData(String desformCode, String username) {
        // 1. 查询数据权限
        LambdaQueryWrapper<DesignFormAuth> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DesignFormAuth::getPermissionType, PermissionTypeEnum.DATA.getValue());
        wrapper.eq(DesignFormAuth::getDesformCode, desformCode);
        wrapper.eq(DesignFormAuth::getStatus, DesformConstants.LEVEL_ONE);
        List<DesignFormAuth> allDataAuth = super.list(wrapper);

        // 2. 获取用户信息
        JSONObject userInfo = this.getUserInfoByUsername(username);

        // 3. 判断用户对数据权限的范围
        DesformSuperQuery authSuperQuery = new DesformSuperQuery();
        authSuperQuery.setMatchType(MatchTypeEnum.AND);

        for (DesignFormAuth dataAuth : allDataAuth) {
            // 判断数据权限范围是否包含当前用户
            if (!AuthPermissionUtil.isInAuthScope(dataAuth, userInfo)) {
                continue;
            }

            // 数据类型，默认string
            String type = dataAuth.getAuthValueType();
            if (oConvertUtils.isEmpty(type)) {
                type = "string";
            }

            // 权限字段，如：test_input
            String field = dataAuth.getAuthField();
            // 权限值，如：#{userName}
            String value = QueryGenerator.getSqlRuleValue(dataAuth.getAuthValue());

            // 构建查询条件
            // 权限规则类型，如：LIKE
            String rule = dataAuth.getAuthType();
            // 类型转换
            QueryRuleEnum ruleEnum = QueryRuleEnum.getByValue(rule);
            if (ruleEnum == null) {
                log.warn("遇到不识别的规则类型：{}", rule);
                continue;
            }
            SuperQueryItem superItem = new SuperQueryItem(type, field, value, ruleEnum);
            superItem.setCustomSetTimestamp();

            // 添加至子查询列表
            authSuperQuery.add(superItem);
        }
        return authSuperQuery;
    }

    /**
     * Returns a transfer-list result for one scope column and code, or an error Result for an
     * unknown permission type. The wrapper is built from the bean and the request parameters, then
     * limited to the form, the permission type and rows whose scope is not 'Y'.
     */
    @Override
    public Result<?> buildResultByPermissionType(String authScopeField, String authScopeCode, DesignFormAuth designFormAuth,
                                             String permissionType, String desformCode, HttpServletRequest req) {
        // 1. 根据权限类型获取实际权限类型
        PermissionTypeEnum perType = PermissionTypeEnum.getByValue(permissionType);
        if (perType != null) {
            // 2. 获取动态条件
            designFormAuth.setDesformCode(null);
            designFormAuth.setPermissionType(null);
            QueryWrapper<DesignFormAuth> queryWrapper = QueryGenerator.initQueryWrapper(designFormAuth, req.getParameterMap());
            queryWrapper.eq("desform_code", desformCode);
            queryWrapper.eq("permission_type", permissionType);
            queryWrapper.ne("auth_scope_is_all", "Y");

            // 3. 根据实际类型判断
            if (PermissionTypeEnum.DATA == perType || PermissionTypeEnum.FIELD == perType) {
                return this.buildDataFieldResult(queryWrapper, authScopeField, authScopeCode, perType);
            } else if (PermissionTypeEnum.BUTTON == perType) {
                return this.buildButtonResult(queryWrapper, authScopeField, authScopeCode);
            }
        }
        return Result.error("不识别的permissionType值：" + permissionType);
    }

    /**
     * The same wrapper is queried twice and changed in between. The first query adds status 1 and
     * returns all enabled candidates. The second ANDs on the scope clause, so targetKeys is the
     * subset of those candidates already assigned to authScopeCode. Reordering these steps changes
     * both lists.
     */
    @Override
    public Result<?> buildDataFieldResult(QueryWrapper<DesignFormAuth> queryWrapper, String authScopeField,
                                      String authScopeCode, PermissionTypeEnum perType) {
        // 3.1 查询结果
        queryWrapper.eq("status", 1);
        List<DesignFormAuth> dbAuth = super.list(queryWrapper);

        // 3.2 查询已配置列表
        queryWrapper.and(wrapper -> this.spliceAuthScopeWrapper(wrapper, authScopeField, authScopeCode));
        List<DesignFormAuth> targetKeys = super.list(queryWrapper);

        // 4. 构建返回结果
        JSONArray items = new JSONArray();
        for (DesignFormAuth auth : dbAuth) {
            JSONObject obj = new JSONObject(3);
            obj.put("key", auth.getId());

            // 权限标题
            String authTitle = auth.getAuthTitle();
            if (auth.getSubTable() != null && auth.getSubTable()) {
                // Example: sub-table title 'Orders', title 'Amount' and auth type '2' in field
                // mode give 'Orders#Amount（可编辑）'.
                authTitle = auth.getSubTitle() + "#" + authTitle;
            }
            // 增加权限范围标签
            if (PermissionTypeEnum.FIELD == perType) {
                if ("1".equals(auth.getAuthType())) {
                    authTitle += "（可见）";
                } else if ("2".equals(auth.getAuthType())) {
                    authTitle += "（可编辑）";
                } else if ("3".equals(auth.getAuthType())) {
                    authTitle += "（列表可见）";
                } else {
                    authTitle += "（未知）";
                }
            }

            obj.put("title", authTitle);
            obj.put("authField", auth.getAuthField());
            // scopeValue is written only for the three scope columns; for any other authScopeField
            // the key is left out.
            if ("auth_scope_roles_val".equals(authScopeField)) {
                obj.put("scopeValue", auth.getAuthScopeRolesVal());
            } else if ("auth_scope_departs_val".equals(authScopeField)) {
                obj.put("scopeValue", auth.getAuthScopeDepartsVal());
            } else if ("auth_scope_users_val".equals(authScopeField)) {
                obj.put("scopeValue", auth.getAuthScopeUsersVal());
            }
            obj.put("authScopeIsAll", auth.getAuthScopeIsAll());
            items.add(obj);
        }

        // Records are ordered by authField with String.compareTo, which is case-sensitive and
        // lexicographic.
        items.sort((o1, o2) -> {
            String o1Field = ((JSONObject) o1).getString("authField");
            String o2Field = ((JSONObject) o2).getString("authField");
            return o1Field.compareTo(o2Field);
        });

        JSONObject result = new JSONObject(2);
        result.put("records", items);
        result.put("targetKeys", targetKeys.stream().map(DesignFormAuth::getId).collect(Collectors.toList()));
        return Result.ok(result);
    }

    @Override
    public Result<?> buildButtonResult(QueryWrapper<DesignFormAuth> queryWrapper, String authScopeField, String authScopeCode) {
        // 3.1 查询结果，并与默认按钮列表合并
        List<DesignFormAuth> selectedList = super.list(queryWrapper);
        List<DesignFormAuth> dbAuth = AuthPermissionUtil.mergeButtonList(AuthPermissionUtil.getNewButtonList(), selectedList);

        // 3.2.1 拼接权限范围条件，查询已配置列表
        queryWrapper.and(wrapper -> this.spliceAuthScopeWrapper(wrapper, authScopeField, authScopeCode));
        List<DesignFormAuth> targetKeys = super.list(queryWrapper);

        // 3.2.2 构建按钮前端VO
        JSONArray items = new JSONArray();
        dbAuth.forEach(button -> {
            if (button.getStatus() == 1 && !"Y".equals(button.getAuthScopeIsAll())) {
                JSONObject obj = new JSONObject(5);
                obj.put("key", button.getId());
                obj.put("title", button.getAuthTitle());
                obj.put("authField", button.getAuthField());
                // scopeValue always comes from the roles column, whatever authScopeField is given.
                obj.put("scopeValue", button.getAuthScopeRolesVal());
                obj.put("authScopeIsAll", button.getAuthScopeIsAll());
                items.add(obj);
            }
        });
        JSONObject result = new JSONObject(2);
        result.put("records", items);
        result.put("targetKeys", targetKeys.stream().map(DesignFormAuth::getId).collect(Collectors.toList()));
        return Result.ok(result);
    }

    @Override
    public QueryWrapper<DesignFormAuth> spliceAuthScopeWrapper(QueryWrapper<DesignFormAuth> wr, String authScopeField, String authScopeCode) {
        if (!"auth_scope_roles_val".equals(authScopeField)
                && !"auth_scope_departs_val".equals(authScopeField)
                && !"auth_scope_users_val".equals(authScopeField)) {
            throw new JeecgBootException("不识别的authScopeField值");
        }
        return wr.eq(authScopeField, authScopeCode)
                // 中间包含存在情况
                .or().like(authScopeField, "," + authScopeCode + ",")
                // 左侧包含存在情况
                .or().likeLeft(authScopeField, "," + authScopeCode)
                // 右侧包含存在情况
                .or().likeRight(authScopeField, authScopeCode + ",");
    }

    @Override
    public boolean removeByCode(String desformCode) {
        LambdaQueryWrapper<DesignFormAuth> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DesignFormAuth::getDesformCode, desformCode);
        return super.remove(wrapper);
    }

}
