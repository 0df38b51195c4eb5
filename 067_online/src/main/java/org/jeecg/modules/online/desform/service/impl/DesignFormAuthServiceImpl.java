/*
 * Stores and reads per-form permission rows (DesignFormAuth) keyed by form code, in three
 * permission types: field, data and button. Field rights are created in pairs by parseAuths, one
 * row of auth type "1" and one of type "2", and saved by initialAuthInfo or initialAuthInfoBatch.
 * Rows left at AUTH_STATUS_2 are removed by deleteTempAuth, and updateBatch sets each row it
 * writes to AUTH_STATUS_1. Data rules are turned into SuperQueryItem conditions after each rule is
 * checked against the user JSON that getUserInfoByUsername builds. buildResultByPermissionType
 * builds a shared base wrapper and hands it to buildDataFieldResult or buildButtonResult, which
 * return all candidates plus the ids already granted to one scope value. cleanAuthData prunes rows
 * whose widget no longer appears in the form design, and queryByCodeMerge pairs each widget's two
 * field rows.
 */
package org.jeecg.modules.online.desform.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstant;
import org.jeecg.modules.online.desform.constant.PermissionTypeEnum;
import org.jeecg.modules.online.desform.callback.widget.WidgetTypeAction;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormAuth;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mapper.DesignFormAuthMapper;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.jeecg.modules.online.desform.service.IDesignFormAuthService;
import org.jeecg.modules.online.desform.util.DesformAuthUtils;
import org.jeecg.modules.online.desform.util.DesformWidgetUtil;
import org.jeecg.modules.online.desform.vo.DesformAuthGroupVo;
import org.jeecg.modules.online.desform.vo.ExtActProcessNodeAuth;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered under an explicit bean name. The inherited ServiceImpl methods (list, save, update,
 * remove) and baseMapper all work on the DesignFormAuth table through DesignFormAuthMapper.
 */
@Service("designFormAuthServiceImpl")
public class DesignFormAuthServiceImpl extends ServiceImpl<DesignFormAuthMapper, DesignFormAuth> implements IDesignFormAuthService {

    /**
     * Used only by cleanAuthData, to read the form's design JSON.
     */
    @Autowired
    private DesignFormMapper designFormMapper;
    /**
     * Supplies the user, role and department lookups used by getUserInfoByUsername.
     */
    @Autowired
    ISysBaseAPI sysBaseApi;

    /**
     * 根据表单编码获取查询条件
     */
    private LambdaQueryWrapper<DesignFormAuth> getQueryWrapper(String desformCode) {
        // This is the base wrapper for the queryByCode overloads and queryByCodeAndAuthComKey.
        // Each caller appends further eq conditions, which MyBatis-Plus joins with AND.
        LambdaQueryWrapper<DesignFormAuth> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignFormAuth::getDesformCode, desformCode);
        return queryWrapper;
    }

    @Override
    public List<DesignFormAuth> queryByCode(String desformCode, String permissionType, boolean isGroup, boolean statusIs1) {
        LambdaQueryWrapper<DesignFormAuth> wrapper = getQueryWrapper(desformCode);

        // 是否是仅查询分组权限
        if (isGroup) {
            // Group mode limits rows to auth type "1" and replaces whatever permissionType the
            // caller passed with the FIELD value. For example, queryByCode("f", "data", true,
            // false) still returns only field rows.
            wrapper.eq(DesignFormAuth::getAuthType, "1");
            permissionType = PermissionTypeEnum.FIELD.getValue();
        }

        // 是否仅查询启用的权限（选填）
        if (statusIs1) {
            wrapper.eq(DesignFormAuth::getStatus, DesformConstant.AUTH_STATUS_1);
        }

        // 是否通过权限类型进行查询（选填）
        if (oConvertUtils.isNotEmpty(permissionType)) {
            wrapper.eq(DesignFormAuth::getPermissionType, permissionType);
        }

        return this.list(wrapper);
    }

    /**
     * 查询表单对应授权数据
     */
    @Override
    public List<DesignFormAuth> queryByCode(String desformCode, boolean isGroup) {
        LambdaQueryWrapper<DesignFormAuth> queryWrapper = getQueryWrapper(desformCode);
        // In this overload, group mode always pins status "1" and permission type "field". When
        // isGroup is false, only the form code filters the rows.
        if (isGroup) {
            queryWrapper.eq(DesignFormAuth::getAuthType, "1");
            queryWrapper.eq(DesignFormAuth::getStatus, "1");
            queryWrapper.eq(DesignFormAuth::getPermissionType, "field");
        }
        return this.list(queryWrapper);
    }

    /**
     * 查询表单对应授权数据
     */
    @Override
    public List<DesignFormAuth> queryByCode(String desformCode) {
        // Returns every row of the form, whatever its status, auth type or permission type.
        return this.queryByCode(desformCode, false);
    }

    /**
     * 根据组件标识查询权限
     *
     * @param desformCode
     * @param authComKey
     * @return
     */
    @Override
    public List<DesignFormAuth> queryByCodeAndAuthComKey(String desformCode, String authComKey) {
        // Filters on the form code plus an exact widget key. Status and permission type are not
        // filtered.
        return this.list(this.getQueryWrapper(desformCode).eq(DesignFormAuth::getAuthComKey, authComKey));
    }

    /**
     * 解析流程表单任务字段授权数据
     */
    @Override
    public List<DesignFormAuth> queryByTaskId(String desformCode, String taskId) {
        // 1.查询聚合信息
        List<ExtActProcessNodeAuth> list = baseMapper.selectByTaskId(desformCode, taskId);

        // 2.解析聚合字段
        List<DesignFormAuth> result = new ArrayList<>(list.size());
        // Each aggregated node-rule row becomes a new, unsaved DesignFormAuth. Nothing is written
        // back to the database here.
        for (ExtActProcessNodeAuth item : list) {
            DesignFormAuth auth = new DesignFormAuth();

            auth.setDesformCode(desformCode);

            String authField = item.getRuleCode();
            // A rule code containing "::" marks a subtable field. For example, "order::price"
            // gives subKey "order", subTable true and authField "price". Only the first "::"
            // splits, so "a::b::c" gives subKey "a" and field "b::c". A null rule code takes the
            // else branch with a null field.
            if (authField != null && authField.indexOf("::") != -1) {
                auth.setSubKey(authField.substring(0, authField.indexOf("::")));
                auth.setSubTable(true);
                auth.setAuthField(authField.substring(authField.indexOf("::") + 2));
            } else {
                auth.setAuthField(authField);
                auth.setSubTable(false);
            }

            auth.setAuthComKey(item.getDesformComKey());
            auth.setAuthTitle(item.getRuleName());

            String ruleType = item.getRuleType();

            // status为0时规则类型1对应非全部范围，否则规则类型1对应全部范围
            String status = item.getStatus();
            // The scope flag depends on both status and rule type. With status "0": type "1" gives
            // "N" and any other type gives "Y". With any other status, including null: type "1"
            // gives "Y" and any other type gives "N".
            if ("0".equals(status)) {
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

            auth.setAuthType(ruleType);

            // The null check guards the Boolean unboxing. When required is null or false, the
            // entity's own default is left in place.
            if (item.getRequired() != null && item.getRequired()) {
                auth.setRequired(true);
            }
            // Every parsed row is forced to field permission and status 1, whatever status the
            // source row had.
            auth.setPermissionType("field");
            auth.setStatus(1);

            result.add(auth);
        }
        return result;
    }

    /**
     * 批量更新
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean updateBatch(List<DesignFormAuth> auths) {
        // Rows without an id are matched by form code and widget key, and by auth type only when
        // one is given. So an id-less entry with no authType updates both the "1" and "2" rows of
        // that widget. Rows with an id match only that row.
        for (DesignFormAuth auth : auths) {
            LambdaQueryWrapper<DesignFormAuth> queryWrapper = new LambdaQueryWrapper<>();
            if (StringUtils.isEmpty(auth.getId())) {
                queryWrapper.eq(DesignFormAuth::getDesformCode, auth.getDesformCode());
                queryWrapper.eq(DesignFormAuth::getAuthComKey, auth.getAuthComKey());
                if (!StringUtils.isEmpty(auth.getAuthType())) {
                    queryWrapper.eq(DesignFormAuth::getAuthType, auth.getAuthType());
                }
            } else {
                queryWrapper.eq(DesignFormAuth::getId, auth.getId());
            }
            // This also changes the caller's object. A matched row moves to AUTH_STATUS_1, so
            // deleteTempAuth, which removes AUTH_STATUS_2 rows, no longer deletes it.
            auth.setStatus(DesformConstant.AUTH_STATUS_1);
            // An update that matches no rows is not treated as an error. The method returns true
            // whenever no exception occurs, and any exception rolls back every earlier update in
            // the loop.
            this.update(auth, queryWrapper);
        }
        return true;
    }

    /**
     * 删除临时表单字段授权
     */
    @Override
    public boolean deleteTempAuth(String desformCode) {
        // Deletes only this form's rows at AUTH_STATUS_2. MyBatis-Plus remove returns false when
        // no row was deleted.
        LambdaQueryWrapper<DesignFormAuth> deleteWrapper = new LambdaQueryWrapper<>();
        deleteWrapper.eq(DesignFormAuth::getDesformCode, desformCode);
        deleteWrapper.eq(DesignFormAuth::getStatus, DesformConstant.AUTH_STATUS_2);
        return this.remove(deleteWrapper);
    }

    /**
     * 根据用户名获取用户信息
     *
     * @param username
     * @return
     */
    @Override
    public JSONObject getUserInfoByUsername(String username) {
        //用户信息
        LoginUser userInfo = sysBaseApi.getUserByName(username);
        // An unknown user throws. This also aborts queryButtonsAuth, queryDataAuth and
        // queryAuthData, which all call this method first.
        if (userInfo == null) {
            throw new JeecgBootException("用户不存在");
        }

        // These fields are nulled on the LoginUser before it goes into the JSON, so they never
        // appear in what callers and the auth checks receive.
        userInfo.setPassword(null);
        userInfo.setUserIdentity(null);
        userInfo.setRelTenantIds(null);
        userInfo.setActivitiSync(null);
        userInfo.setStatus(null);
        userInfo.setClientId(null);
        userInfo.setDelFlag(null);
        userInfo.setPhone(null);
        userInfo.setTelephone(null);

        //角色信息
        List<String> roles = sysBaseApi.getRolesByUsername(username);
        //部门信息
        List<String> departs = sysBaseApi.getDepartIdsByUsername(username);

        //用户信息
        JSONObject json = new JSONObject(3);
        // This three-key object (userInfo, roles, departs) is what DesformAuthUtils receives for
        // the button and data-rule checks.
        json.put("userInfo", userInfo);
        json.put("roles", roles);
        json.put("departs", departs);

        return json;
    }

    /**
     * 初始化权限信息
     *
     * @param auth
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean initialAuthInfo(DesignFormAuth auth) {
        // One widget configuration is expanded into two rows, which are saved in the same
        // transaction.
        List<DesignFormAuth> authList = this.parseAuths(auth);
        return this.saveBatch(authList);
    }

    /**
     * 解析单个组件权限配置
     *
     * @param auth
     * @return
     */
    @Override
    public List<DesignFormAuth> parseAuths(DesignFormAuth auth) {
        //授权-应用范围类型
        auth.setAuthScopeIsAll("Y");
        // The input object is mutated: its scope has just been forced to "Y". subTable and status
        // get defaults only when they are null, so a caller-supplied status such as AUTH_STATUS_2
        // is kept on both copies.
        if (auth.getSubTable() == null) {
            auth.setSubTable(false);
        }
        if (auth.getStatus() == null) {
            auth.setStatus(DesformConstant.AUTH_STATUS_1);
        }
        //字段授权
        auth.setPermissionType("field");

        // Both copies take every property of the prepared input and differ only in auth type. For
        // example, a widget "input_1" yields one "1" row and one "2" row with the same field and
        // key.
        List<DesignFormAuth> authList = new ArrayList<>();
        DesignFormAuth authTemp = new DesignFormAuth();
        BeanUtils.copyProperties(auth, authTemp);
        //可见
        authTemp.setAuthType("1");
        authList.add(authTemp);

        authTemp = new DesignFormAuth();
        BeanUtils.copyProperties(auth, authTemp);
        //可编辑
        authTemp.setAuthType("2");
        authList.add(authTemp);

        return authList;
    }

    /**
     * 校验授权类型
     *
     * @param permissionType
     * @return true
     */
    @Override
    public boolean checkPermissionType(String permissionType) {
        // Returns true for any value PermissionTypeEnum recognises and throws otherwise. It never
        // returns false.
        PermissionTypeEnum type = PermissionTypeEnum.getByValue(permissionType);
        if (type != null) {
            return true;
        } else {
            throw new JeecgBootException("不识别的permissionType值");
        }
    }

    /**
     * @param pageNo 页码，从1开始计数，-1表示不分页
     * @param pageSize 每页查询数量
     * @param wrapper 查询条件包装器，wrapper构建 eq("key",value)方式
     * @return 分页列表对象
     */
    @Override
    public IPage<DesignFormAuth> pageList(Integer pageNo, Integer pageSize, Wrapper<DesignFormAuth> wrapper) {
        // A null page number defaults to 1, and a null page size defaults to 10.
        if (pageNo == null) {
            pageNo = 1;
        }
        if (pageSize == null) {
            pageSize = 10;
        }
        // A page number of -1 turns paging off. All matching rows are returned, the total is the
        // list size, and pageSize is ignored. For example, 37 matches give 37 records with total
        // 37.
        if (pageNo == -1) {
            IPage<DesignFormAuth> pageList = new Page<>();
            List<DesignFormAuth> list = super.list(wrapper);
            pageList.setRecords(list);
            pageList.setTotal(list.size());
            return pageList;
        }
        return super.page(new Page<>(pageNo, pageSize), wrapper);
    }

    /**
     * 根据权限类型添加权限信息
     *
     * @param auth
     * @param permissionType
     * @return success
     */
    @Override
    public boolean addAuthByPermissionType(DesignFormAuth auth, String permissionType) {
        // The permissionType argument overrides any permission type already set on auth before
        // saving.
        if (this.checkPermissionType(permissionType)) {
            auth.setPermissionType(permissionType);
            return super.save(auth);
        } else {
            return false;
        }
    }

    /**
     * 根据权限类型编辑权限信息
     * 同一表单下permissionType = button字段相同的权限只允许一条数据存在
     *
     * @param auth
     * @param permissionType
     * @return success
     */
    @Override
    public boolean editAuthByPermissionType(DesignFormAuth auth, String permissionType) {
        if (this.checkPermissionType(permissionType)) {
            auth.setPermissionType(permissionType);
            // Button rights go through an upsert keyed on form and field. Other types need an
            // existing id and are updated by id.
            if (PermissionTypeEnum.BUTTON.getValue().equals(permissionType)) {
                // 添加或修改按钮信息
                return this.addOrEditButtonAuth(auth);
            } else {
                DesignFormAuth designFormAuthEntity = super.getById(auth.getId());
                // Checking existence first means an unknown id raises an error instead of quietly
                // updating zero rows.
                if (designFormAuthEntity == null) {
                    throw new JeecgBootException("未找到对应实体");
                }
                return super.updateById(auth);
            }
        } else {
            return false;
        }
    }

    /**
     * 添加或修改按钮信息
     *
     * @param auth
     * @return
     */
    public boolean addOrEditButtonAuth(DesignFormAuth auth) {
        // The match key is permission type, form id, form code and authField. getOne with this
        // wrapper throws in MyBatis-Plus if more than one row matches.
        LambdaQueryWrapper<DesignFormAuth> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignFormAuth::getPermissionType, auth.getPermissionType());
        queryWrapper.eq(DesignFormAuth::getDesformId, auth.getDesformId());
        queryWrapper.eq(DesignFormAuth::getDesformCode, auth.getDesformCode());
        queryWrapper.eq(DesignFormAuth::getAuthField, auth.getAuthField());
        DesignFormAuth entity = super.getOne(queryWrapper);
        // A new button row gets status 1 when none is given. An existing row is updated through
        // the same wrapper, so auth's id does not choose the row.
        if (entity == null) {
            if (auth.getStatus() == null) {
                auth.setStatus(1);
            }
            return super.save(auth);
        } else {
            return super.update(auth, queryWrapper);
        }
    }

    /**
     * 根据情况查询用户可用的按钮授权信息
     *
     * @param desformCode
     * @param username
     * @return
     */
    @Override
    public JSONObject queryButtonsAuth(String desformCode, String username) {
        // Only enabled button rows of this form are candidates. Which of them the user may use is
        // decided by DesformAuthUtils.checkButtonsAuth using the user JSON.
        LambdaQueryWrapper<DesignFormAuth> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignFormAuth::getPermissionType, PermissionTypeEnum.BUTTON.getValue());
        queryWrapper.eq(DesignFormAuth::getDesformCode, desformCode);
        queryWrapper.eq(DesignFormAuth::getStatus, 1);

        List<DesignFormAuth> entityList = super.list(queryWrapper);
        JSONObject userInfo = this.getUserInfoByUsername(username);
        return DesformAuthUtils.checkButtonsAuth(entityList, userInfo);
    }

    /**
     * 根据情况查询当前用户权限
     *
     * @param desformCode
     * @param username
     * @param queryWrapper
     */
    @Override
    public void queryDataAuth(String desformCode, String username, QueryWrapper<DesignFormData> queryWrapper, DesformSuperQuery superQuery) {
        // Applicable data rules are added to the given superQuery in place, and nothing is
        // returned. Only enabled data rows of this form are read.
        LambdaQueryWrapper<DesignFormAuth> getQueryWrapper = new LambdaQueryWrapper<>();
        getQueryWrapper.eq(DesignFormAuth::getPermissionType, PermissionTypeEnum.DATA.getValue());
        getQueryWrapper.eq(DesignFormAuth::getDesformCode, desformCode);
        getQueryWrapper.eq(DesignFormAuth::getStatus, 1);

        List<DesignFormAuth> entityList = super.list(getQueryWrapper);
        JSONObject allUserInfo = this.getUserInfoByUsername(username);
        allUserInfo.getJSONObject("userInfo");
        for (DesignFormAuth auth : entityList) {
            // Rules that checkOneDesformAuth rejects for this user's info are skipped.
            if (!DesformAuthUtils.checkOneDesformAuth(auth, allUserInfo)) {
                continue;
            }
            SuperQueryItem queryItem = null;
            String field = auth.getAuthField();
            String val = auth.getAuthValue();
            // The stored rule value is converted by QueryGenerator.getSqlRuleValue before it is
            // placed in a condition.
            val = QueryGenerator.getSqlRuleValue(val);
            boolean findIt = false;
            // If the super query already has an item on the same field, that item stays and this
            // rule is not added. For example, if the query already filters "dept", a "dept" rule
            // is dropped, while a rule on "level" is appended.
            for (SuperQueryItem item : superQuery.getQueryItems()) {
                if (field.equals(item.getField())) {
                    queryItem = item;
                    findIt = true;
                    break;
                }
            }
            if (queryItem == null) {
                // A new item is built from JSON. Its rule is the row's authType, and its type
                // falls back to "string" when authValueType is empty.
                JSONObject json = new JSONObject();
                json.put("field", field);
                json.put("rule", auth.getAuthType());
                json.put("val", val);
                String type = auth.getAuthValueType();
                if (oConvertUtils.isEmpty(type)) {
                    type = "string";
                }
                json.put("type", type);
                queryItem = new SuperQueryItem(json);
            }
            if (!findIt) {
                superQuery.add(queryItem);
            }
        }
    }

    /**
     * 根据情况查询当前步骤数据权限
     *
     * @param desformCode
     * @param username
     * @return
     */
    @Override
    public DesformSuperQuery queryAuthData(String desformCode, String username) {
        LambdaQueryWrapper<DesignFormAuth> getQueryWrapper = new LambdaQueryWrapper<>();
        getQueryWrapper.eq(DesignFormAuth::getPermissionType, PermissionTypeEnum.DATA.getValue());
        getQueryWrapper.eq(DesignFormAuth::getDesformCode, desformCode);
        getQueryWrapper.eq(DesignFormAuth::getStatus, 1);

        List<DesignFormAuth> entityList = super.list(getQueryWrapper);
        JSONObject allUserInfo = this.getUserInfoByUsername(username);
        // Starts a fresh query with AND matching, so every applicable rule must hold. Unlike
        // queryDataAuth, rules on the same field are all added, with no de-duplication.
        DesformSuperQuery superQuery = new DesformSuperQuery();
        superQuery.setMatchType(MatchTypeEnum.AND);
        for (DesignFormAuth auth : entityList) {
            if (!DesformAuthUtils.checkOneDesformAuth(auth, allUserInfo)) {
                continue;
            }
            String type = auth.getAuthValueType();
            if (oConvertUtils.isEmpty(type)) {
                type = "string";
            }
            String field = auth.getAuthField();
            String val = auth.getAuthValue();
            val = QueryGenerator.getSqlRuleValue(val);
            String authType = auth.getAuthType();
            // The row's authType is read as a QueryRuleEnum value to pick the comparison for this
            // field.
            QueryRuleEnum rule = QueryRuleEnum.getByValue(authType);
            SuperQueryItem queryItem = new SuperQueryItem(type, field, val, rule);
            superQuery.add(queryItem);
        }
        return superQuery;
    }

    /**
     * 构建穿梭框结果
     * @param authScopeField 授权范围字段
     * @param authScopeCode 授权范围标识
     * @param designFormAuth 表单字段权限实体（用于封装前台参数）
     * @param permissionType 权限类型
     * @param desformCode 表单标识
     * @param request http请求对象
     * @return 前台穿梭框封装对象
     */
    @Override
    public Result buildResultByPermissionType(String authScopeField, String authScopeCode, DesignFormAuth designFormAuth, String permissionType, String desformCode, HttpServletRequest request) {
        // 校验权限类型合法性
        PermissionTypeEnum perType = PermissionTypeEnum.getByValue(permissionType);
        if (perType != null) {
            // Code and permission type are cleared so initQueryWrapper does not derive conditions
            // from them. They are then added explicitly from the method arguments. Request
            // parameters can still add further filters.
            designFormAuth.setDesformCode(null);
            designFormAuth.setPermissionType(null);
            // 构建查询条件
            QueryWrapper<DesignFormAuth> queryWrapper = QueryGenerator.initQueryWrapper(designFormAuth, request.getParameterMap());
            queryWrapper.eq("desform_code", desformCode);
            queryWrapper.eq("permission_type", permissionType);
            // Rows whose scope is marked "Y" are left out of both lists.
            queryWrapper.ne("auth_scope_is_all", "Y");
            // 数据授权和字段授权分开设置
            if (PermissionTypeEnum.DATA == perType || PermissionTypeEnum.FIELD == perType) {
                return this.buildDataFieldResult(queryWrapper, authScopeField, authScopeCode, perType);
            } else if (PermissionTypeEnum.BUTTON == perType) {
                return this.buildButtonResult(queryWrapper, authScopeField, authScopeCode);
            }
        }
        return Result.error("不识别的permissionType值：" + permissionType);
    }

    /**
     * 构建数据授权和字段授权结果
     *
     * @param queryWrapper
     * @param authScopeField
     * @param authScopeCode
     * @param perType
     * @return 数据及字段授权result对象
     */
    @Override
    public Result buildDataFieldResult(QueryWrapper<DesignFormAuth> queryWrapper, String authScopeField, String authScopeCode, PermissionTypeEnum perType) {
        // 设置状态为1
        queryWrapper.eq("status", 1);
        // 设置全局正确结构列表
        List<DesignFormAuth> allList = super.list(queryWrapper);
        // 生成穿梭框右侧目标结构列表
        queryWrapper.and(i -> this.spliceAuthScopeWrapper(i, authScopeField, authScopeCode));
        // The wrapper is mutated between the two queries. allList was read before the scope
        // condition was ANDed on, so list is the subset already granted to authScopeCode. Swapping
        // the order would leave allList scoped too.
        List<DesignFormAuth> list = super.list(queryWrapper);
        // 设置结果记录集合
        JSONArray records = new JSONArray();
        for (DesignFormAuth auth : allList) {
            JSONObject record = new JSONObject(3);
            record.put("key", auth.getId());
            // 穿梭框标题拼接
            String title = auth.getAuthTitle();
            // Subtable fields are titled "subTitle#title". Field rights add a suffix: "（可见）" for
            // type "1", otherwise "（可编辑）". For example, subTitle "Order", title "Price", type "2"
            // gives "Order#Price（可编辑）".
            if (auth.getSubTable() != null && auth.getSubTable()) {
                title = auth.getSubTitle() + "#" + title;
            }
            if (PermissionTypeEnum.FIELD == perType) {
                if ("1".equals(auth.getAuthType())) {
                    title += "（可见）";
                } else {
                    title += "（可编辑）";
                }
            }
            record.put("title", title);
            record.put("authField", auth.getAuthField());
            record.put("scopeValue", auth.getAuthScopeRolesVal());
            record.put("authScopeIsAll", auth.getAuthScopeIsAll());
            records.add(record);
        }
        JSONObject result = new JSONObject(2);
        result.put("records", records);
        // targetKeys holds the ids of the scoped subset. The front end uses them to mark which
        // records sit on the granted side.
        result.put("targetKeys", list.stream().map(DesignFormAuth::getId).collect(Collectors.toList()));
        return Result.ok(result);
    }

    /**
     * 构建按钮授权结果
     *
     * @param queryWrapper
     * @param authScopeField
     * @param authScopeCode
     * @return 按钮权限result对象
     */
    @Override
    public Result buildButtonResult(QueryWrapper<DesignFormAuth> queryWrapper, String authScopeField, String authScopeCode) {
        // 设置全局正确结构列表
        List<DesignFormAuth> allDbList = super.list(queryWrapper);
        // 默认按钮列表
        List<DesignFormAuth> allButtonList = DesformAuthUtils.getNewButtonList();
        // 与数据库中已有的按钮授权合并
        List<DesignFormAuth> assignButtonList = DesformAuthUtils.assignButtonList(allButtonList, allDbList);
        // 生成穿梭框右侧目标结构列表
        queryWrapper.and(i -> this.spliceAuthScopeWrapper(i, authScopeField, authScopeCode));
        // Unlike the data and field builder, no status condition is put on this wrapper. Status is
        // filtered only while building records below.
        List<DesignFormAuth> list = super.list(queryWrapper);
        // 设置结果列表
        JSONArray records = new JSONArray();
        // Records come from the default button list merged with the database rows. Only entries
        // with status 1 and a scope other than "Y" are kept.
        assignButtonList.forEach(auth -> {
            if (auth.getStatus() == 1 && !"Y".equals(auth.getAuthScopeIsAll())) {
                JSONObject record = new JSONObject(5);
                record.put("key", auth.getId());
                record.put("title", auth.getAuthTitle());
                record.put("authField", auth.getAuthField());
                record.put("scopeValue", auth.getAuthScopeRolesVal());
                record.put("authScopeIsAll", auth.getAuthScopeIsAll());
                records.add(record);
            }
        });
        JSONObject result = new JSONObject(2);
        result.put("records", records);
        result.put("targetKeys", list.stream().map(DesignFormAuth::getId).collect(Collectors.toList()));
        return Result.ok(result);
    }

    /**
     * 拼装规则应用字段
     *
     * @param i
     * @param fieldName
     * @param code
     * @return
     */
    @Override
    public QueryWrapper<DesignFormAuth> spliceAuthScopeWrapper(QueryWrapper<DesignFormAuth> i, String fieldName, String code) {
        // The column is checked before use because QueryWrapper uses string column names in the
        // SQL as written. For code "r2" it matches "r2", values containing ",r2,", ending in
        // ",r2", or starting with "r2,". So "r1,r2,r3" matches but "r22" does not.
        String column = this.checkAuthScopeColumn(fieldName);
        return i.eq(column, code).or().like(column, "," + code + ",").or().likeLeft(column, "," + code).or().likeRight(column, code + ",");
    }

    /**
     * 校验授权范围字段是否为表中已映射的列
     *
     * @param fieldName
     * @return 列名
     */
    private String checkAuthScopeColumn(String fieldName) {
        // The name is compared with mapped database column names, not Java property names. A null
        // name, an unmapped name or missing table metadata all end in the exception.
        TableInfo tableInfo = TableInfoHelper.getTableInfo(DesignFormAuth.class);
        if (tableInfo != null && fieldName != null) {
            for (TableFieldInfo fieldInfo : tableInfo.getFieldList()) {
                if (fieldName.equals(fieldInfo.getColumn())) {
                    return fieldName;
                }
            }
        }
        throw new JeecgBootException("不识别的授权范围字段：" + fieldName);
    }

    /**
     * 根据desformCode删除所有实体
     *
     * @param desformCode
     * @return
     */
    @Override
    public boolean removeByCode(String desformCode) {
        // Deletes every row of the form, whatever its status or permission type.
        LambdaQueryWrapper<DesignFormAuth> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignFormAuth::getDesformCode, desformCode);
        return super.remove(queryWrapper);
    }

    /**
     * Removes the form's field rights whose widget (authComKey) the form's design no longer holds.
     */
    @Override
    public int cleanAuthData(String desformCode) {
        DesignForm designForm = designFormMapper.selectOne(new LambdaQueryWrapper<DesignForm>().eq(DesignForm::getDesformCode, desformCode));
        // A missing form or an empty design JSON returns 0 and deletes nothing.
        if (designForm == null || oConvertUtils.isEmpty(designForm.getDesformDesignJson())) {
            return 0;
        }
        Set<String> widgetKeys = new HashSet<>();
        JSONArray list = JSONObject.parseObject(designForm.getDesformDesignJson()).getJSONArray("list");
        // Collects the "key" of each widget that forEachWidget visits in the design's "list"
        // array.
        DesformWidgetUtil.forEachWidget(list, (WidgetTypeAction) (type, item, parent) -> widgetKeys.add(item.getString("key")));
        // Rows with an empty authComKey are kept. Only rows whose widget key is absent are
        // deleted. For example, with design keys {a, b} and rows keyed a, c and empty, only the c
        // row is removed and the method returns 1.
        List<String> staleIds = super.list(new LambdaQueryWrapper<DesignFormAuth>().eq(DesignFormAuth::getDesformCode, desformCode)).stream()
                .filter(auth -> oConvertUtils.isNotEmpty(auth.getAuthComKey()) && !widgetKeys.contains(auth.getAuthComKey()))
                .map(DesignFormAuth::getId).collect(Collectors.toList());
        if (!staleIds.isEmpty()) {
            super.removeByIds(staleIds);
        }
        // The count is the number of ids selected for deletion, not a count reported by the
        // database.
        return staleIds.size();
    }

    /**
     * The form's field rights, one row a widget: its visible right (type 1) as lva, its editable
     * right (type 2) as ea.
     */
    @Override
    public List<DesformAuthGroupVo> queryByCodeMerge(String desformCode) {
        // LinkedHashMap keeps first-seen order. The key joins subKey, authComKey and authField
        // with "::"; null parts become the text "null", so rows that share null parts still group
        // together.
        Map<String, DesformAuthGroupVo> groups = new LinkedHashMap<>();
        for (DesignFormAuth auth : this.queryByCode(desformCode)) {
            String key = auth.getSubKey() + "::" + auth.getAuthComKey() + "::" + auth.getAuthField();
            // Each group copies the properties of the first row seen for that key. Type "2" goes
            // to ea, and any other type, including "1" and null, goes to lva. A later row of the
            // same key and slot replaces the earlier one.
            DesformAuthGroupVo group = groups.computeIfAbsent(key, k -> {
                DesformAuthGroupVo vo = new DesformAuthGroupVo();
                BeanUtils.copyProperties(auth, vo);
                return vo;
            });
            if ("2".equals(auth.getAuthType())) {
                group.setEa(auth);
            } else {
                group.setLva(auth);
            }
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * Batch form of initialAuthInfo: each input becomes two rows via parseAuths, all saved in one
     * transaction. The saveBatch result is not returned.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void initialAuthInfoBatch(List<DesignFormAuth> auths) {
        List<DesignFormAuth> authList = new ArrayList<>();
        for (DesignFormAuth auth : auths) {
            authList.addAll(this.parseAuths(auth));
        }
        this.saveBatch(authList);
    }

    @Override
    public boolean removeByCodes(Collection<String> desformCodes) {
        // A null or empty collection returns false without running a delete.
        if (desformCodes == null || desformCodes.isEmpty()) {
            return false;
        }
        return this.remove(new LambdaQueryWrapper<DesignFormAuth>().in(DesignFormAuth::getDesformCode, desformCodes));
    }
}
