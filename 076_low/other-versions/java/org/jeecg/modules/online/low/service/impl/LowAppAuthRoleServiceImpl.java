/*
 * Manages the permission roles of a low-code app and works out what a given user may see and
 * change in it. Roles are created with default rows, created or updated from a client payload,
 * copied or deleted, and each role owns four kinds of detail rows: record, operation, form and
 * field permissions. Every resolver starts from getUserRoles, which maps the user's role links to
 * role entities. An "admin" role code short-circuits to full access. Otherwise the rows of each
 * role are merged into one result, and whether a role is "easy" or "super" decides which rows are
 * read.
 */
package org.jeecg.modules.online.low.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.common.lowapp.model.LowAppFormAuthRecordModel;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.low.auth.FormAuthHelper;
import org.jeecg.modules.online.low.constant.AppConstants;
import org.jeecg.modules.online.low.entity.LowApp;
import org.jeecg.modules.online.low.entity.LowAppAuthField;
import org.jeecg.modules.online.low.entity.LowAppAuthForm;
import org.jeecg.modules.online.low.entity.LowAppAuthOperation;
import org.jeecg.modules.online.low.entity.LowAppAuthRecord;
import org.jeecg.modules.online.low.entity.LowAppAuthRole;
import org.jeecg.modules.online.low.entity.LowAppAuthRoleUser;
import org.jeecg.modules.online.low.entity.LowAppMenu;
import org.jeecg.modules.online.low.enums.AuthRoleUserTypeEnum;
import org.jeecg.modules.online.low.enums.EasyAuthOperationEnum;
import org.jeecg.modules.online.low.enums.EasyAuthRecordEnum;
import org.jeecg.modules.online.low.mapper.LowAppAuthRoleMapper;
import org.jeecg.modules.online.low.mapper.LowAppAuthRoleUserMapper;
import org.jeecg.modules.online.low.mapper.LowAppMapper;
import org.jeecg.modules.online.low.mapper.LowAppMenuMapper;
import org.jeecg.modules.online.low.service.ILowAppAuthFieldService;
import org.jeecg.modules.online.low.service.ILowAppAuthFormService;
import org.jeecg.modules.online.low.service.ILowAppAuthOperationService;
import org.jeecg.modules.online.low.service.ILowAppAuthRecordService;
import org.jeecg.modules.online.low.service.ILowAppAuthRoleService;
import org.jeecg.modules.online.low.vo.AppAuthRoleInfo;
import org.jeecg.modules.online.low.vo.AppAuthRoleUser;
import org.jeecg.modules.online.low.vo.AuthFormReadInfo;
import org.jeecg.modules.online.low.vo.LowAppFormAuthModel;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * 轻应用角色管理
 */
@Service("lowAppAuthRoleServiceImpl")
public class LowAppAuthRoleServiceImpl extends ServiceImpl<LowAppAuthRoleMapper, LowAppAuthRole> implements ILowAppAuthRoleService {

    /**
     * Record-permission rows, queried by auth mode ("easy" or "super"), role id and an optional
     * form code. They are written by saveAuthDetails and copyAuthRole and read by every resolver
     * below.
     */
    @Autowired
    ILowAppAuthRecordService lowAppAuthRecordService;

    /**
     * Operation-permission rows, queried the same way as record rows. createDefaultRoles seeds one
     * row per EasyAuthOperationEnum constant for each default non-admin role.
     */
    @Autowired
    ILowAppAuthOperationService lowAppAuthOperationService;

    /**
     * Form-permission rows, queried by role id and optional form code. The resolvers read them
     * only for roles whose mode is not "easy".
     */
    @Autowired
    ILowAppAuthFormService lowAppAuthFormService;

    /**
     * Field-permission rows, queried by role id and optional form code. They drive the field
     * exclusion lists and per-field flags the resolvers build.
     */
    @Autowired
    ILowAppAuthFieldService lowAppAuthFieldService;

    /**
     * Used only by queryRoleInfo, to list the app's form-type menus next to a role's settings.
     */
    @Autowired
    LowAppMenuMapper lowAppMenuMapper;

    /**
     * Holds the links between roles and users. It feeds getUserRoles and selectAuthRoleUserList,
     * and addUser2AdminRole inserts into it.
     */
    @Autowired
    LowAppAuthRoleUserMapper lowAppAuthRoleUserMapper;

    /**
     * Looked up only to find the app owner, so selectAuthRoleUserList can flag the owner's entry.
     */
    @Autowired
    LowAppMapper lowAppMapper;

    @Lazy
    @Autowired
    IDesformBaseApi desformBaseApi;

    /**
     * Seeds three roles for a new app: "admin" with order 1, "element" with order 2 and "readonly"
     * with order 3. The two non-admin roles also get their record and operation rows. Each save
     * runs before its detail rows are built, because those rows need the generated role id.
     */
    @Override
    public String createDefaultRoles(String appId) {
        // The admin role gets no auth mode and no detail rows. Its access comes from the "admin"
        // code checks in the resolvers, which return before any rows are read.
        LowAppAuthRole adminAppAuthRole = new LowAppAuthRole("管理员", "admin", appId);
        // 管理员，默认排序一
        adminAppAuthRole.setOrderNum(1);
        this.save(adminAppAuthRole);

        // 成员
        LowAppAuthRole elementAppAuthRole = new LowAppAuthRole("成员", "element", appId);
        elementAppAuthRole.setOrderNum(2);
        // Both non-admin default roles use "easy" mode, so the resolvers read only their record
        // and operation rows and never look for form or field rows.
        String handAuthMode = "easy";
        elementAppAuthRole.setAuthMode(handAuthMode);
        this.save(elementAppAuthRole);

        // Read after save, because the save fills in the generated key that the detail rows below
        // point to.
        String elementAppAuthRoleId = elementAppAuthRole.getId();

        // 【记录权限】成员
        LowAppAuthRecord elementAppAuthRecord = LowAppAuthRecord.createElementAuth(elementAppAuthRoleId);
        lowAppAuthRecordService.save(elementAppAuthRecord);

        // 【操作权限】成员 - 全部可操作
        List<LowAppAuthOperation> elementAppAuthOperations = new ArrayList<>();
        // One operation row per enum constant, each with status 1. With N constants the member
        // role gets N enabled operations.
        EasyAuthOperationEnum[] easyAuthOperationEnums = EasyAuthOperationEnum.values();
        for (EasyAuthOperationEnum easyAuthOperationEnum : easyAuthOperationEnums) {
            elementAppAuthOperations.add(new LowAppAuthOperation(elementAppAuthRoleId, easyAuthOperationEnum.getOpKey(), handAuthMode, Integer.valueOf(1)));
        }
        lowAppAuthOperationService.saveBatch(elementAppAuthOperations);


        // 只读
        LowAppAuthRole onlyReadAppAuthRole = new LowAppAuthRole("只读", "readonly", appId);
        onlyReadAppAuthRole.setOrderNum(3);
        onlyReadAppAuthRole.setAuthMode(handAuthMode);
        this.save(onlyReadAppAuthRole);

        String onlyReadAppAuthRoleId = onlyReadAppAuthRole.getId();

        // 【记录权限】只读
        LowAppAuthRecord readOnlyAuthRecord = LowAppAuthRecord.createReadOnlyAuth(onlyReadAppAuthRoleId);
        lowAppAuthRecordService.save(readOnlyAuthRecord);

        // 【操作权限】只读 - 全部可操作，除了数据新增
        List<LowAppAuthOperation> onlyReadOperationAuthList = new ArrayList<>();
        EasyAuthOperationEnum[] easyOnlyReadAuthOperationEnums = EasyAuthOperationEnum.values();
        for (EasyAuthOperationEnum easyOnlyReadAuthOperationEnum : easyOnlyReadAuthOperationEnums) {
            // Every constant starts enabled, as for the member role. The check below turns off
            // only ADD, so N constants give N-1 enabled rows and one disabled row.
            LowAppAuthOperation lowAppAuthOperation = new LowAppAuthOperation(onlyReadAppAuthRoleId, easyOnlyReadAuthOperationEnum.getOpKey(), handAuthMode, Integer.valueOf(1));
            // 禁用新增操作
            if(easyOnlyReadAuthOperationEnum == EasyAuthOperationEnum.ADD) {
                lowAppAuthOperation.setOpStatus(0);
            }
            onlyReadOperationAuthList.add(lowAppAuthOperation);
        }
        lowAppAuthOperationService.saveBatch(onlyReadOperationAuthList);

        // Only the admin role's id is returned. The ids of the other two roles are not passed back
        // to the caller.
        return adminAppAuthRole.getId();
    }

    /**
     * Builds the editable view of one role: its detail rows plus the app's form menus. Returns
     * null when no role has this id.
     */
    @Override
    public AppAuthRoleInfo queryRoleInfo(String roleId) {
        LowAppAuthRole lowAppAuthRole = this.getById(roleId);
        if(lowAppAuthRole != null) {
            AppAuthRoleInfo appAuthRoleInfo = new AppAuthRoleInfo(lowAppAuthRole);
            // Any mode other than exactly "easy", including null, takes the "super" branch. That
            // branch also loads form and field rows.
            if("easy".equals(appAuthRoleInfo.getAuthMode())) {
                // 简单权限
                appAuthRoleInfo.setRecordAuthList(lowAppAuthRecordService.queryList("easy", roleId, null));
                appAuthRoleInfo.setOperationAuthList(lowAppAuthOperationService.queryList("easy", roleId, null));
            } else {
                appAuthRoleInfo.setRecordAuthList(lowAppAuthRecordService.queryList("super", roleId, null));
                appAuthRoleInfo.setOperationAuthList(lowAppAuthOperationService.queryList("super", roleId, null));
                appAuthRoleInfo.setFormAuthList(lowAppAuthFormService.queryList(roleId, null));
                appAuthRoleInfo.setFieldAuthList(lowAppAuthFieldService.queryList(roleId, null));
            }

            String appId = lowAppAuthRole.getAppId();
            // Only menus of the same app that are not deleted (delFlag 0) and whose type is
            // desform, drag or form. The list depends on the app, not on the role.
            LambdaQueryWrapper<LowAppMenu> lowAppMenuLambdaQueryWrapper = new LambdaQueryWrapper<LowAppMenu>()
                    .eq(LowAppMenu::getAppId, appId)
                    .eq(LowAppMenu::getDelFlag, 0)
                    .in(LowAppMenu::getType, "desform", "drag", "form");
            List<LowAppMenu> lowAppMenuList = lowAppMenuMapper.selectList(lowAppMenuLambdaQueryWrapper);
            appAuthRoleInfo.setMenuList(lowAppMenuList);

            return appAuthRoleInfo;
        }
        return null;
    }

    /**
     * Inserts the role and then its detail rows, and returns the new role id.
     */
    @Override
    public String createAuthRole(AppAuthRoleInfo appAuthRoleInfo) {
        LowAppAuthRole lowAppAuthRole = new LowAppAuthRole(appAuthRoleInfo);
        // updateAuthRole does not set appId or orderNum, so these two fields are written only on
        // create.
        lowAppAuthRole.setAppId(appAuthRoleInfo.getAppId());
        lowAppAuthRole.setOrderNum(appAuthRoleInfo.getOrderNum());
        this.save(lowAppAuthRole);
        String authRoleId = lowAppAuthRole.getId();
        // Runs after save, because saveAuthDetails stamps every detail row with the id that the
        // save generated.
        saveAuthDetails(authRoleId, appAuthRoleInfo);
        return authRoleId;
    }

    /**
     * Writes the detail lists carried by the payload. A null or empty list is skipped. Each row in
     * a list is changed in place, being pointed at authRoleId, before the list is batch-saved, so
     * the caller's objects carry the new role id afterwards.
     */
    private void saveAuthDetails(String authRoleId, AppAuthRoleInfo appAuthRoleInfo) {
        String roleAuthMode = appAuthRoleInfo.getAuthMode();

        // 【记录权限】
        List<LowAppAuthRecord> lowAppAuthRecordList = appAuthRoleInfo.getRecordAuthList();
        if (lowAppAuthRecordList != null && lowAppAuthRecordList.size() > 0) {
            for (LowAppAuthRecord lowAppAuthRecord : lowAppAuthRecordList) {
                lowAppAuthRecord.setAppRoleId(authRoleId);
                // Record rows always take the role's mode, so later queries by "easy" or "super"
                // find them under the mode the role was saved with.
                lowAppAuthRecord.setAuthMode(roleAuthMode);
            }
            lowAppAuthRecordService.saveBatch(lowAppAuthRecordList);
        }

        // 【操作权限】
        List<LowAppAuthOperation> lowAppAuthOperationList = appAuthRoleInfo.getOperationAuthList();
        if (lowAppAuthOperationList != null && lowAppAuthOperationList.size() > 0) {
            for (LowAppAuthOperation lowAppAuthOperation : lowAppAuthOperationList) {
                lowAppAuthOperation.setAppRoleId(authRoleId);
                // Operation type is forced only for "easy" roles. For any other mode the opType
                // sent by the client is kept as it is.
                if ("easy".equals(roleAuthMode)) {
                    lowAppAuthOperation.setOpType(roleAuthMode);
                }
            }
            lowAppAuthOperationService.saveBatch(lowAppAuthOperationList);
        }

        // 【表单权限】
        List<LowAppAuthForm> lowAppAuthFormList = appAuthRoleInfo.getFormAuthList();
        // Form and field rows are saved whenever present, whatever the mode. queryRoleInfo and the
        // resolvers read them only for non-"easy" roles.
        if (lowAppAuthFormList != null && lowAppAuthFormList.size() > 0) {
            for (LowAppAuthForm lowAppAuthForm : lowAppAuthFormList) {
                lowAppAuthForm.setAppRoleId(authRoleId);
            }
            lowAppAuthFormService.saveBatch(lowAppAuthFormList);
        }

        // 【表单字段权限】
        List<LowAppAuthField> lowAppAuthFieldList = appAuthRoleInfo.getFieldAuthList();
        if (lowAppAuthFieldList != null && lowAppAuthFieldList.size() > 0) {
            for (LowAppAuthField lowAppAuthField : lowAppAuthFieldList) {
                lowAppAuthField.setAppRoleId(authRoleId);
            }
            lowAppAuthFieldService.saveBatch(lowAppAuthFieldList);
        }
    }

    /**
     * Removes all four kinds of detail rows of a role, whatever its mode. Update and delete both
     * rely on this.
     */
    private void deleteAuthDetails(String authRoleId) {
        // 删除【记录权限】
        lowAppAuthRecordService.deleteByRoleId(authRoleId);

        // 删除【操作权限】
        lowAppAuthOperationService.deleteByRoleId(authRoleId);

        // 删除【表单权限】
        lowAppAuthFormService.deleteByRoleId(authRoleId);

        // 删除【字段权限】
        lowAppAuthFieldService.deleteByRoleId(authRoleId);
    }

    /**
     * Replace-all update: the role row is updated by id, then every detail row is deleted and
     * rebuilt from the payload. The delete must come before the save; in the other order the
     * freshly saved rows would be deleted too.
     */
    @Override
    public void updateAuthRole(AppAuthRoleInfo appAuthRoleInfo) {
        LowAppAuthRole roleUpdate = new LowAppAuthRole(appAuthRoleInfo);
        this.updateById(roleUpdate);
        // The role id comes from the payload, so the payload must carry the id of an existing
        // role.
        String authRoleId = appAuthRoleInfo.getId();
        deleteAuthDetails(authRoleId);
        saveAuthDetails(authRoleId, appAuthRoleInfo);
    }

    @Override
    public void deleteAuthRole(String id) {
        // Detail rows are removed before the role row, using the same id.
        deleteAuthDetails(id);
        this.removeById(id);
    }

    /**
     * Clones a role under a new name and returns the new id, or null when the source id is
     * unknown. Detail rows are copied for the same kinds that queryRoleInfo loads for the source's
     * mode.
     */
    @Override
    public String copyAuthRole(String authRoleId, String name) {
        LowAppAuthRole lowAppAuthRole = this.getById(authRoleId);
        if (lowAppAuthRole != null) {
            LowAppAuthRole newLowAppAuthRole = new LowAppAuthRole();
            // A null order counts as 0. So a source with order 3 gives a copy with order 4, and a
            // source with no order gives 1.
            Integer orderNum = lowAppAuthRole.getOrderNum();
            if (orderNum == null) {
                orderNum = 0;
            }
            newLowAppAuthRole.setOrderNum(orderNum + 1);
            // Only name, appId, authMode, description and tenantId are set on the copy, besides
            // the order.
            newLowAppAuthRole.setName(name);
            newLowAppAuthRole.setAppId(lowAppAuthRole.getAppId());
            newLowAppAuthRole.setAuthMode(lowAppAuthRole.getAuthMode());
            newLowAppAuthRole.setDescription(lowAppAuthRole.getDescription());
            newLowAppAuthRole.setTenantId(lowAppAuthRole.getTenantId());
            this.save(newLowAppAuthRole);

            String newAuthRoleId = newLowAppAuthRole.getId();
            // An "easy" source copies only record and operation rows. Any other mode also copies
            // form and field rows.
            if ("easy".equals(lowAppAuthRole.getAuthMode())) {
                List<LowAppAuthRecord> recordAuthList = lowAppAuthRecordService.queryList("easy", authRoleId, null);
                if (recordAuthList != null && recordAuthList.size() > 0) {
                    List<LowAppAuthRecord> newRecordAuthList = new ArrayList<>();
                    for (LowAppAuthRecord lowAppAuthRecord : recordAuthList) {
                        LowAppAuthRecord newLowAppAuthRecord = new LowAppAuthRecord();
                        // copyProperties copies every matching property, including the id.
                        // Clearing the id lets the batch save generate new keys, and appRoleId is
                        // pointed at the copy instead of the source.
                        BeanUtils.copyProperties(lowAppAuthRecord, newLowAppAuthRecord);
                        newLowAppAuthRecord.setAppRoleId(newAuthRoleId);
                        newLowAppAuthRecord.setId(null);
                        newRecordAuthList.add(newLowAppAuthRecord);
                    }
                    lowAppAuthRecordService.saveBatch(newRecordAuthList);
                }

                List<LowAppAuthOperation> operationAuthList = lowAppAuthOperationService.queryList("easy", authRoleId, null);
                if (operationAuthList != null && operationAuthList.size() > 0) {
                    List<LowAppAuthOperation> newOperationAuthList = new ArrayList<>();
                    for (LowAppAuthOperation lowAppAuthOperation : operationAuthList) {
                        LowAppAuthOperation newLowAppAuthOperation = new LowAppAuthOperation();
                        BeanUtils.copyProperties(lowAppAuthOperation, newLowAppAuthOperation);
                        newLowAppAuthOperation.setAppRoleId(newAuthRoleId);
                        newLowAppAuthOperation.setId(null);
                        newOperationAuthList.add(newLowAppAuthOperation);
                    }
                    lowAppAuthOperationService.saveBatch(newOperationAuthList);
                }
            } else {
                // The same copy pattern as the "easy" branch, but reading rows stored under
                // "super" mode.
                List<LowAppAuthRecord> recordAuthList = lowAppAuthRecordService.queryList("super", authRoleId, null);
                if (recordAuthList != null && recordAuthList.size() > 0) {
                    List<LowAppAuthRecord> newRecordAuthList = new ArrayList<>();
                    for (LowAppAuthRecord lowAppAuthRecord : recordAuthList) {
                        LowAppAuthRecord newLowAppAuthRecord = new LowAppAuthRecord();
                        BeanUtils.copyProperties(lowAppAuthRecord, newLowAppAuthRecord);
                        newLowAppAuthRecord.setAppRoleId(newAuthRoleId);
                        newLowAppAuthRecord.setId(null);
                        newRecordAuthList.add(newLowAppAuthRecord);
                    }
                    lowAppAuthRecordService.saveBatch(newRecordAuthList);
                }

                List<LowAppAuthOperation> operationAuthList = lowAppAuthOperationService.queryList("super", authRoleId, null);
                if (operationAuthList != null && operationAuthList.size() > 0) {
                    List<LowAppAuthOperation> newOperationAuthList = new ArrayList<>();
                    for (LowAppAuthOperation lowAppAuthOperation : operationAuthList) {
                        LowAppAuthOperation newLowAppAuthOperation = new LowAppAuthOperation();
                        BeanUtils.copyProperties(lowAppAuthOperation, newLowAppAuthOperation);
                        newLowAppAuthOperation.setAppRoleId(newAuthRoleId);
                        newLowAppAuthOperation.setId(null);
                        newOperationAuthList.add(newLowAppAuthOperation);
                    }
                    lowAppAuthOperationService.saveBatch(newOperationAuthList);
                }

                // Form rows have no mode filter. Every form row of the source role is copied.
                List<LowAppAuthForm> formAuthList = lowAppAuthFormService.queryList(authRoleId, null);
                if (formAuthList != null && formAuthList.size() > 0) {
                    List<LowAppAuthForm> newFormAuthList = new ArrayList<>();
                    for (LowAppAuthForm lowAppAuthForm : formAuthList) {
                        LowAppAuthForm newLowAppAuthForm = new LowAppAuthForm();
                        BeanUtils.copyProperties(lowAppAuthForm, newLowAppAuthForm);
                        newLowAppAuthForm.setAppRoleId(newAuthRoleId);
                        newLowAppAuthForm.setId(null);
                        newFormAuthList.add(newLowAppAuthForm);
                    }
                    lowAppAuthFormService.saveBatch(newFormAuthList);
                }

                List<LowAppAuthField> fieldAuthList = lowAppAuthFieldService.queryList(authRoleId, null);
                if (fieldAuthList != null && fieldAuthList.size() > 0) {
                    List<LowAppAuthField> newFieldAuthList = new ArrayList<>();
                    for (LowAppAuthField lowAppAuthField : fieldAuthList) {
                        LowAppAuthField newLowAppAuthField = new LowAppAuthField();
                        BeanUtils.copyProperties(lowAppAuthField, newLowAppAuthField);
                        newLowAppAuthField.setAppRoleId(newAuthRoleId);
                        newLowAppAuthField.setId(null);
                        newFieldAuthList.add(newLowAppAuthField);
                    }
                    lowAppAuthFieldService.saveBatch(newFieldAuthList);
                }
            }
            return newAuthRoleId;
        }
        return null;
    }

    /**
     * Lists the members of a role query as one entry per member, or returns null when the mapper
     * finds nothing. Rows are grouped by relationId and their role ids joined with commas. For
     * example, rows (u1,r1), (u1,r2), (u2,r1) give two entries: u1 with "r1,r2" and u2 with "r1".
     */
    @Override
    public List<AppAuthRoleUser> selectAuthRoleUserList(AppAuthRoleUser appAuthRoleUser) {
        List<AppAuthRoleUser> appAuthRoleUsers = lowAppAuthRoleUserMapper.selectAuthRoleUserList(appAuthRoleUser);
        if (appAuthRoleUsers != null && appAuthRoleUsers.size() > 0) {
            String groupUserId = null;
            // 轻应用创建者的处理
            LowApp lowApp = lowAppMapper.selectById(appAuthRoleUser.getAppId());
            if (lowApp != null) {
                groupUserId = lowApp.getOwnerId();
            }
            // 相同relation的数据合并为一个数据，角色ID以逗号拼接
            List<String> relationIds = appAuthRoleUsers.stream().map(AppAuthRoleUser::getRelationId).distinct().collect(Collectors.toList());
            Map<String, AppAuthRoleUser> appAuthRoleUserMap = new LinkedHashMap<>();
            for (String relationId : relationIds) {
                // This is a nested scan: every relation is checked against every row, so the work
                // grows with relations times rows.
                for (AppAuthRoleUser appAuthRoleUserTemp : appAuthRoleUsers) {
                    if (relationId.equals(appAuthRoleUserTemp.getRelationId())) {
                        AppAuthRoleUser appAuthRoleUserPut = appAuthRoleUserMap.get(relationId);
                        if (appAuthRoleUserPut == null) {
                            appAuthRoleUserPut = new AppAuthRoleUser();
                            // The first row of a relation supplies all fields of the merged entry.
                            // Later rows for that relation add only their role id to the comma
                            // list.
                            BeanUtils.copyProperties(appAuthRoleUserTemp, appAuthRoleUserPut);
                        } else {
                            String authRoleId = appAuthRoleUserPut.getAuthRoleId();
                            authRoleId += ("," + appAuthRoleUserTemp.getAuthRoleId());
                            appAuthRoleUserPut.setAuthRoleId(authRoleId);
                        }
                        if (groupUserId != null) {
                            // An entry is flagged as owner only when its relationId equals the app
                            // owner id and its type equals the table of AuthRoleUserTypeEnum.USER.
                            // A non-user entry with the same id is not flagged.
                            if (groupUserId.equals(relationId) && AuthRoleUserTypeEnum.USER.getTable().equals(appAuthRoleUserPut.getType())) {
                                appAuthRoleUserPut.setIsOwner(true);
                            }
                        }
                        appAuthRoleUserMap.put(relationId, appAuthRoleUserPut);
                    }
                }
            }

            return appAuthRoleUserMap.values().stream().collect(Collectors.toList());
        }
        return null;
    }

    /**
     * Works out which form menus a user may open in an app, or returns null when the user has no
     * roles there. An admin role or any "easy" role makes every form readable. Otherwise the
     * readable form codes of all roles are merged.
     */
    @Override
    public AuthFormReadInfo getMenuReadInfo(String userId, String appId) {
        List<LowAppAuthRole> appAuthRoleList = getUserRoles(userId, appId);
        if (appAuthRoleList == null || appAuthRoleList.size() == 0) {
            return null;
        } else {
            AuthFormReadInfo authFormReadInfo = new AuthFormReadInfo();
            for (LowAppAuthRole lowAppAuthRole : appAuthRoleList) {
                // The break stops at the first admin role. An "easy" role that came earlier has
                // already set readAll, which gives the same result.
                if ("admin".equals(lowAppAuthRole.getCode())) {
                    authFormReadInfo.setReadAll(true);
                    authFormReadInfo.setHasAdmin(true);
                    break;
                } else {
                    // There is no break here: an admin role later in the list can still set
                    // hasAdmin.
                    if ("easy".equals(lowAppAuthRole.getAuthMode())) {
                        authFormReadInfo.setReadAll(true);
                    }
                }
            }

            // 只有当不是全部可读时，才需要根据表单权限配置判断可读的表单
            if (!authFormReadInfo.isReadAll()) {
                // 【表单权限】所有的角色的有可读的表单并集
                Set<String> formCodeList = new HashSet<>();
                for (LowAppAuthRole lowAppAuthRole : appAuthRoleList) {
                    formCodeList.addAll(lowAppAuthFormService.queryReadFormCodeList(lowAppAuthRole.getId()));
                }
                authFormReadInfo.setFormCodeList(new ArrayList<>(formCodeList));
            }

            return authFormReadInfo;
        }
    }

    /**
     * Builds the form-level permission model of a user for one form. Returns null without roles,
     * and a model holding only appId, form code and hasAdmin for admins. Otherwise each "easy" or
     * "super" role is applied to the same model through FormAuthHelper, in list order. Roles with
     * any other mode add nothing, because of the else-if.
     */
    @Override
    public LowAppFormAuthModel getFormAuth(String userId, String appId, String formCode) {
        List<LowAppAuthRole> appAuthRoleList = getUserRoles(userId, appId);
        if (appAuthRoleList == null || appAuthRoleList.size() == 0) {
            return null;
        } else {
            LowAppFormAuthModel lowAppFormAuthModel = new LowAppFormAuthModel();
            lowAppFormAuthModel.setAppId(appId);
            lowAppFormAuthModel.setDesignFormCode(formCode);

            for (LowAppAuthRole lowAppAuthRole : appAuthRoleList) {
                if ("admin".equals(lowAppAuthRole.getCode())) {
                    lowAppFormAuthModel.setHasAdmin(true);
                    break;
                }
            }
            if(lowAppFormAuthModel.isHasAdmin()) {
                return lowAppFormAuthModel;
            }

            // These field maps and the allowAllField flag are shared across all roles, so field
            // rights from different roles are merged into them.
            Map<String, Boolean> fieldReadAuthMap = new HashMap<>();
            Map<String, Boolean> fieldUpdateAuthMap = new HashMap<>();
            boolean allowAllField = false;
            for (LowAppAuthRole lowAppAuthRole : appAuthRoleList) {
                if ("easy".equals(lowAppAuthRole.getAuthMode())) {
                    List<LowAppAuthRecord> recordAuthList = lowAppAuthRecordService.queryList("easy", lowAppAuthRole.getId(), null);
                    FormAuthHelper.applyEasyRecordAuth(lowAppFormAuthModel, recordAuthList);
                    // 【操作权限】
                    List<LowAppAuthOperation> operationAuthList = lowAppAuthOperationService.queryList("easy", lowAppAuthRole.getId(), null);
                    FormAuthHelper.applyFormOperations(lowAppFormAuthModel, operationAuthList);
                } else if ("super".equals(lowAppAuthRole.getAuthMode())) {
                    // 【表单权限】
                    List<LowAppAuthForm> formAuthList = lowAppAuthFormService.queryList(lowAppAuthRole.getId(), formCode);
                    // View ids that already have a form row for this role. Blank ids are left out.
                    List<String> formAuthViewIdList = formAuthList.stream().map(LowAppAuthForm::getViewId).filter(oConvertUtils::isNotEmpty).collect(Collectors.toList());
                    // 合并设计器视图信息，如果视图没有包括在权限中，则补上
                    List<String> viewIds = desformBaseApi.getViewListByCode(formCode).stream().map(item -> item.getString("id")).filter(item -> !formAuthViewIdList.contains(item)).collect(Collectors.toList());
                    for(String viewId : viewIds) {
                        formAuthList.add(new LowAppAuthForm().setAppRoleId(lowAppAuthRole.getId()).setDesignFormCode(formCode).setViewId(viewId).setAuthType("view")
                                .setAuthCreate(Integer.valueOf(0)).setAuthRead(Integer.valueOf(0)).setAuthUpdate(Integer.valueOf(0)).setAuthDelete(Integer.valueOf(0)));
                    }
                    // A raw Map built from the completed view list and handed to the record step
                    // next. The view step must run before the record step.
                    Map viewAuthMap = FormAuthHelper.buildViewAuth(lowAppFormAuthModel, formAuthList);
                    // 【记录权限】
                    List<LowAppAuthRecord> recordAuthList = lowAppAuthRecordService.queryList("super", lowAppAuthRole.getId(), formCode);
                    FormAuthHelper.applyRecordAuth(lowAppFormAuthModel, recordAuthList, viewAuthMap);
                    // 【操作权限】
                    List<LowAppAuthOperation> operationAuthList = lowAppAuthOperationService.queryList("super", lowAppAuthRole.getId(), formCode);
                    FormAuthHelper.applyButtonOperations(lowAppFormAuthModel, operationAuthList);
                    // 【字段权限】
                    List<LowAppAuthField> fieldAuthList = lowAppAuthFieldService.queryList(lowAppAuthRole.getId(), formCode);
                    // Once any role allows every field, allowAllField stays true. Its current
                    // value is also passed to the helper for later roles.
                    if (FormAuthHelper.applyFieldAuth(fieldReadAuthMap, fieldUpdateAuthMap, fieldAuthList, allowAllField)) {
                        allowAllField = true;
                    }
                }
            }

            // 【字段权限】设置不可读字段
            List<String> excludeFields = new ArrayList<>();
            List<String> excludeUpdates = new ArrayList<>();
            // When a role allows every field, both exclusion lists stay empty. Otherwise a field
            // whose merged flag is false is excluded. For example, read flags {name: true, salary:
            // false} give excludeFields [salary].
            if (!allowAllField) {
                for (String fieldKey : fieldReadAuthMap.keySet()) {
                    if (!fieldReadAuthMap.get(fieldKey)) {
                        excludeFields.add(fieldKey);
                    }
                }
                for (String fieldKey : fieldUpdateAuthMap.keySet()) {
                    if (!fieldUpdateAuthMap.get(fieldKey)) {
                        excludeUpdates.add(fieldKey);
                    }
                }
            }
            // Set even when empty, so a non-admin model always carries non-null exclusion lists.
            lowAppFormAuthModel.setExcludeFields(excludeFields);
            lowAppFormAuthModel.setExcludeUpdateFields(excludeUpdates);

            return lowAppFormAuthModel;
        }

    }

    /**
     * Resolves the record scope a user may read in a form. The result starts from an empty model
     * and is replaced by any candidate that its compareTo ranks higher. Returns null when the user
     * has no roles, and an admin-only model for admins.
     */
    @Override
    public LowAppFormAuthRecordModel getLowAppReadAuth(String userId, String appId, String designFormCode, String tempAuthType) {
        // appId 为 -1 时不做权限校验
        if ("-1".equals(appId)) {
            // The one-argument constructor is used only for this bypass; no role lookup happens.
            return new LowAppFormAuthRecordModel(true);
        }
        // 当获取权限类型为删除或修改时，转由编辑权限方法获取
        if ("delete".equals(tempAuthType) || "update".equals(tempAuthType)) {
            // Delete and update requests take the edit path with the same arguments, so the read
            // logic below handles only other types.
            return getLowAppUpdateAuth(userId, appId, designFormCode, tempAuthType);
        }
        List<LowAppAuthRole> appAuthRoleList = getUserRoles(userId, appId);
        if (appAuthRoleList == null || appAuthRoleList.size() == 0) {
            return null;
        } else {
            LowAppFormAuthRecordModel lowAppFormAuthRecordModel = new LowAppFormAuthRecordModel();

            for (LowAppAuthRole lowAppAuthRole : appAuthRoleList) {
                if ("admin".equals(lowAppAuthRole.getCode())) {
                    lowAppFormAuthRecordModel.setHasAdmin(true);
                    break;
                }
            }
            if(lowAppFormAuthRecordModel.isHasAdmin()) {
                return lowAppFormAuthRecordModel;
            }

            for (LowAppAuthRole lowAppAuthRole : appAuthRoleList) {
                if ("easy".equals(lowAppAuthRole.getAuthMode())) {
                    List<LowAppAuthRecord> recordAuthList = lowAppAuthRecordService.queryList("easy", lowAppAuthRole.getId(), null);

                    if (recordAuthList != null && recordAuthList.size() > 0) {
                        for (LowAppAuthRecord lowAppAuthRecord : recordAuthList) {
                            // Subordinate 1 becomes true and any other value becomes false.
                            boolean recordAuthSubordinate = lowAppAuthRecord.getSubordinate().equals(Integer.valueOf(1)) ? true : false;
                            LowAppFormAuthRecordModel lowAppFormAuthRecordModelTemp = new LowAppFormAuthRecordModel();
                            lowAppFormAuthRecordModelTemp.setSubStatus(recordAuthSubordinate);
                            // Only the RJUM scope key maps to "join". Every other easy record key
                            // maps to "all".
                            if (EasyAuthRecordEnum.RJUM.getType().equals(lowAppAuthRecord.getScopeKey())) {
                                lowAppFormAuthRecordModelTemp.setScope("join");
                            } else {
                                lowAppFormAuthRecordModelTemp.setScope("all");
                            }
                            // A candidate replaces the current result only when compareTo puts the
                            // current result strictly lower, so a tie keeps the earlier candidate.
                            if (lowAppFormAuthRecordModel.compareTo(lowAppFormAuthRecordModelTemp) < 0) {
                                lowAppFormAuthRecordModel = lowAppFormAuthRecordModelTemp;
                            }
                        }
                    }
                } else {
                    // 【表单权限】
                    List<LowAppAuthForm> formAuthList = lowAppAuthFormService.queryList(lowAppAuthRole.getId(), designFormCode);
                    boolean readFlag = false;
                    for (LowAppAuthForm lowAppAuthForm : formAuthList) {
                        // Each desform or form row overwrites readFlag, so the last such row in
                        // the list decides whether this role can read the form.
                        if ("desform".equals(lowAppAuthForm.getAuthType()) || "form".equals(lowAppAuthForm.getAuthType())) {
                            readFlag = AppConstants.ONE_FLAG.equals(lowAppAuthForm.getAuthRead()) ? true : false;
                        }
                    }
                    if (readFlag) {
                        List<LowAppAuthRecord> lowAppAuthRecordList = lowAppAuthRecordService.queryList("super", lowAppAuthRole.getId(), designFormCode);
                        LowAppFormAuthRecordModel lowAppFormAuthRecordModelTemp = null;
                        if (lowAppAuthRecordList != null && lowAppAuthRecordList.size() != 0) {
                            for (LowAppAuthRecord lowAppAuthRecord : lowAppAuthRecordList) {
                                // Among "read" scope rows the last one wins. If rows exist but
                                // none has scope type "read", the candidate stays null and this
                                // role adds nothing.
                                if ("read".equals(lowAppAuthRecord.getScopeType())) {
                                    String recordAuth = lowAppAuthRecord.getScopeKey();
                                    boolean recordAuthSubordinate = lowAppAuthRecord.getSubordinate().equals(Integer.valueOf(1)) ? true : false;
                                    lowAppFormAuthRecordModelTemp = new LowAppFormAuthRecordModel(recordAuth, recordAuthSubordinate);
                                }
                            }
                        } else { // 无记录权限配置时，默认 join 范围可读
                            // A role that may read the form but has no record rows gets the "join"
                            // scope without subordinates.
                            lowAppFormAuthRecordModelTemp = new LowAppFormAuthRecordModel("join", false);
                        }
                        if (lowAppFormAuthRecordModelTemp != null && lowAppFormAuthRecordModel.compareTo(lowAppFormAuthRecordModelTemp) < 0) {
                            lowAppFormAuthRecordModel = lowAppFormAuthRecordModelTemp;
                        }
                    }
                }
            }
            return lowAppFormAuthRecordModel;
        }
    }

    /**
     * The edit counterpart of getLowAppReadAuth, for "update" or "delete". It uses the same admin
     * shortcut and the same keep-the-highest merge by compareTo. Unlike the read method, it has no
     * "-1" bypass when called directly.
     */
    @Override
    public LowAppFormAuthRecordModel getLowAppUpdateAuth(String userId, String appId, String designFormCode, String tempAuthType) {
        List<LowAppAuthRole> appAuthRoleList = getUserRoles(userId, appId);
        if (appAuthRoleList == null || appAuthRoleList.size() == 0) {
            return null;
        } else {
            LowAppFormAuthRecordModel lowAppFormAuthRecordModel = new LowAppFormAuthRecordModel();

            for (LowAppAuthRole lowAppAuthRole : appAuthRoleList) {
                if ("admin".equals(lowAppAuthRole.getCode())) {
                    lowAppFormAuthRecordModel.setHasAdmin(true);
                    break;
                }
            }
            if(lowAppFormAuthRecordModel.isHasAdmin()) {
                return lowAppFormAuthRecordModel;
            }

            for (LowAppAuthRole lowAppAuthRole : appAuthRoleList) {
                if ("easy".equals(lowAppAuthRole.getAuthMode())) {
                    List<LowAppAuthRecord> recordAuthList = lowAppAuthRecordService.queryList("easy", lowAppAuthRole.getId(), null);
                    if (recordAuthList != null && recordAuthList.size() > 0) {
                        for (LowAppAuthRecord lowAppAuthRecord : recordAuthList) {
                            boolean recordAuthSubordinate = lowAppAuthRecord.getSubordinate().equals(Integer.valueOf(1)) ? true : false;
                            LowAppFormAuthRecordModel lowAppFormAuthRecordModelTemp = new LowAppFormAuthRecordModel();
                            lowAppFormAuthRecordModelTemp.setSubStatus(recordAuthSubordinate);
                            // RAUA maps to "all" and READONLY maps to "readonly". Any other easy
                            // record key maps to "own".
                            if (EasyAuthRecordEnum.RAUA.getType().equals(lowAppAuthRecord.getScopeKey())) {
                                lowAppFormAuthRecordModelTemp.setScope("all");
                            } else if (EasyAuthRecordEnum.READONLY.getType().equals(lowAppAuthRecord.getScopeKey())) {
                                lowAppFormAuthRecordModelTemp.setScope("readonly");
                            } else {
                                lowAppFormAuthRecordModelTemp.setScope("own");
                            }
                            if (lowAppFormAuthRecordModel.compareTo(lowAppFormAuthRecordModelTemp) < 0) {
                                lowAppFormAuthRecordModel = lowAppFormAuthRecordModelTemp;
                            }
                        }
                    }
                } else {
                    // 【表单权限】
                    List<LowAppAuthForm> formAuthList = lowAppAuthFormService.queryList(lowAppAuthRole.getId(), designFormCode);
                    boolean writeFlag = false;
                    for (LowAppAuthForm lowAppAuthForm : formAuthList) {
                        if ("form".equals(lowAppAuthForm.getAuthType()) || "desform".equals(lowAppAuthForm.getAuthType())) {
                            // For any other tempAuthType, writeFlag stays false and a non-"easy"
                            // role adds no candidate.
                            if ("update".equals(tempAuthType)) {
                                writeFlag = AppConstants.ONE_FLAG.equals(lowAppAuthForm.getAuthUpdate()) ? true : false;
                            } else if ("delete".equals(tempAuthType)) {
                                writeFlag = AppConstants.ONE_FLAG.equals(lowAppAuthForm.getAuthDelete()) ? true : false;
                            }
                        }
                    }
                    if (writeFlag) {
                        // 【记录权限】
                        List<LowAppAuthRecord> recordAuthList = lowAppAuthRecordService.queryList("super", lowAppAuthRole.getId(), designFormCode);
                        LowAppFormAuthRecordModel lowAppFormAuthRecordModelTemp = null;
                        if (recordAuthList != null && recordAuthList.size() != 0) {
                            for (LowAppAuthRecord lowAppAuthRecord : recordAuthList) {
                                // tempAuthType is dereferenced here, so it must be non-null
                                // whenever a role with record rows reaches this point. The last
                                // row whose scope type matches wins.
                                if (tempAuthType.equals(lowAppAuthRecord.getScopeType())) {
                                    String recordAuth = lowAppAuthRecord.getScopeKey();
                                    boolean recordAuthSubordinate = lowAppAuthRecord.getSubordinate().equals(Integer.valueOf(1)) ? true : false;
                                    lowAppFormAuthRecordModelTemp = new LowAppFormAuthRecordModel(recordAuth, recordAuthSubordinate);
                                }
                            }
                        } else { // 轻应用默认自己可编辑
                            // A role allowed to edit the form but with no record rows gets the
                            // "own" scope without subordinates.
                            lowAppFormAuthRecordModelTemp = new LowAppFormAuthRecordModel("own", false);
                        }
                        if (lowAppFormAuthRecordModelTemp != null && lowAppFormAuthRecordModel.compareTo(lowAppFormAuthRecordModelTemp) < 0) {
                            lowAppFormAuthRecordModel = lowAppFormAuthRecordModelTemp;
                        }
                    }
                }
            }

            return lowAppFormAuthRecordModel;
        }
    }

    /**
     * Returns the keys of fields whose merged flag for tempAuthType ("create", "update" or "read")
     * is false, or null when the user has no roles. The list is empty for admins, for any "easy"
     * role, or for a role with no field rows for this form.
     */
    @Override
    public List<String> getLowAppFormFieldAuth(String userId, String appId, String designFormCode, String tempAuthType) {
        List<LowAppAuthRole> appAuthRoleList = getUserRoles(userId, appId);
        if (appAuthRoleList == null || appAuthRoleList.size() == 0) {
            return null;
        } else {
            // 无权限的字段
            List<String> allowList = new ArrayList<>();
            boolean allowAllField = false;
            for (LowAppAuthRole lowAppAuthRole : appAuthRoleList) {
                if ("admin".equals(lowAppAuthRole.getCode())) {
                    allowAllField = true;
                    break;
                }
            }
            if(allowAllField) {
                return allowList;
            }

            // Keyed by field. A later role overwrites an earlier role's flag for the same key. For
            // example, role 1 with salary false and then role 2 with salary true leaves salary
            // true, so salary is not listed.
            Map<String, Boolean> fieldMap = new HashMap<>();
            for (LowAppAuthRole lowAppAuthRole : appAuthRoleList) {
                // The break stops at the first such role, and flags gathered from earlier roles
                // are then discarded by the check below.
                if ("easy".equals(lowAppAuthRole.getAuthMode())) {
                    allowAllField = true;
                    break;
                }
                List<LowAppAuthField> fieldAuthList = lowAppAuthFieldService.queryList(lowAppAuthRole.getId(), designFormCode);
                if (fieldAuthList == null || fieldAuthList.size() == 0) {
                    allowAllField = true;
                    break;
                }
                for (LowAppAuthField appAuthField : fieldAuthList) {
                    String fieldKey = appAuthField.getFieldKey();
                    // An unrecognised tempAuthType records no flags, so the result is empty.
                    if ("create".equals(tempAuthType)) {
                        if (AppConstants.ONE_FLAG.equals(appAuthField.getAuthCreate())) {
                            fieldMap.put(fieldKey, true);
                        } else {
                            fieldMap.put(fieldKey, false);
                        }
                    } else if ("update".equals(tempAuthType)) {
                        if (AppConstants.ONE_FLAG.equals(appAuthField.getAuthUpdate())) {
                            fieldMap.put(fieldKey, true);
                        } else {
                            fieldMap.put(fieldKey, false);
                        }
                    } else if ("read".equals(tempAuthType)) {
                        if (AppConstants.ONE_FLAG.equals(appAuthField.getAuthRead())) {
                            fieldMap.put(fieldKey, true);
                        } else {
                            fieldMap.put(fieldKey, false);
                        }
                    }
                }
            }
            if (!allowAllField) {
                for (String fieldKey : fieldMap.keySet()) {
                    if (!fieldMap.get(fieldKey)) {
                        allowList.add(fieldKey);
                    }
                }
            }

            return allowList;
        }
    }

    /**
     * Returns one JSON object per field, with create, read and update booleans and fieldKey. A
     * null result can mean the user has no roles, or that all fields are open: for admins, any
     * "easy" role, or a role with no field rows for this form.
     */
    @Override
    public List<JSONObject> getLowAppFormFieldAllAuth(String userId, String appId, String designFormCode) {
        List<LowAppAuthRole> appAuthRoleList = getUserRoles(userId, appId);
        if (appAuthRoleList == null || appAuthRoleList.size() == 0) {
            return null;
        } else {
            boolean allowAllField = false;
            for (LowAppAuthRole lowAppAuthRole : appAuthRoleList) {
                if ("admin".equals(lowAppAuthRole.getCode())) {
                    allowAllField = true;
                    break;
                }
            }
            if(allowAllField) {
                return null;
            }

            Map<String, JSONObject> fieldMap = new HashMap<>();
            for (LowAppAuthRole lowAppAuthRole : appAuthRoleList) {
                if ("easy".equals(lowAppAuthRole.getAuthMode())) {
                    allowAllField = true;
                    break;
                }
                List<LowAppAuthField> fieldAuthList = lowAppAuthFieldService.queryList(lowAppAuthRole.getId(), designFormCode);
                if (fieldAuthList == null || fieldAuthList.size() == 0) {
                    allowAllField = true;
                    break;
                }
                for (LowAppAuthField appAuthField : fieldAuthList) {
                    String fieldKey = appAuthField.getFieldKey();
                    // computeIfAbsent reuses the object for a key, so a later role's three flags
                    // overwrite an earlier role's flags for the same field.
                    JSONObject jsonObject = fieldMap.computeIfAbsent(fieldKey, k -> new JSONObject());
                    jsonObject.put("create", AppConstants.ONE_FLAG.equals(appAuthField.getAuthCreate()));
                    jsonObject.put("read", AppConstants.ONE_FLAG.equals(appAuthField.getAuthRead()));
                    jsonObject.put("update", AppConstants.ONE_FLAG.equals(appAuthField.getAuthUpdate()));
                }
            }
            if (!allowAllField) {
                List<JSONObject> jsonObjectList = new ArrayList<>();
                // HashMap iteration gives the objects in no defined order.
                for (Map.Entry<String, JSONObject> entry : fieldMap.entrySet()) {
                    JSONObject jsonObject = entry.getValue();
                    jsonObject.put("fieldKey", entry.getKey());
                    jsonObjectList.add(jsonObject);
                }
                return jsonObjectList;
            }

            return null;
        }
    }

    /**
     * True only when one of the user's roles in this app has code "admin". A user with no roles
     * gets false.
     */
    @Override
    public boolean hasAdminAuth(String userId, String appId) {
        List<LowAppAuthRole> appAuthRoleList = getUserRoles(userId, appId);
        if (appAuthRoleList == null || appAuthRoleList.size() == 0) {
            return false;
        } else {
            boolean hasAdmin = false;
            for (LowAppAuthRole lowAppAuthRole : appAuthRoleList) {
                if ("admin".equals(lowAppAuthRole.getCode())) {
                    hasAdmin = true;
                    break;
                }
            }
            return hasAdmin;
        }
    }

    @Override
    public boolean hasPackAuth(Integer tenantId, String userId) {
        // The mapper returns a count; null or 0 means no permission, and any other value means it
        // is granted.
        Integer num = baseMapper.hasPackAuth(tenantId, userId);
        if(num != null && num != 0) {
            return true;
        }
        return false;
    }

    /**
     * Links the user to the app's admin role as a "sys_user" entry, stamped with the current time
     * and the username. If the app has no admin role, nothing is inserted. If the query returns
     * several, only the first is used.
     */
    @Override
    public void addUser2AdminRole(LoginUser loginUser, String appId) {
        LambdaQueryWrapper<LowAppAuthRole> lowAppAuthRoleLambdaQueryWrapper = new LambdaQueryWrapper<LowAppAuthRole>()
                .eq(LowAppAuthRole::getAppId, appId)
                .eq(LowAppAuthRole::getCode, "admin");
        List<LowAppAuthRole> lowAppAuthRoles = baseMapper.selectList(lowAppAuthRoleLambdaQueryWrapper);
        if(lowAppAuthRoles != null && lowAppAuthRoles.size() > 0) {
            String roleId = lowAppAuthRoles.get(0).getId();
            LowAppAuthRoleUser lowAppAuthRoleUser = new LowAppAuthRoleUser(roleId, "sys_user", loginUser.getId(), appId);
            lowAppAuthRoleUser.setCreateTime(new Date());
            lowAppAuthRoleUser.setCreateBy(loginUser.getUsername());
            lowAppAuthRoleUserMapper.insert(lowAppAuthRoleUser);
        }
    }

    /**
     * Maps the user's role links in one app to role entities. Returns null when there are none,
     * and every caller above treats null like an empty list.
     */
    private List<LowAppAuthRole> getUserRoles(String userId, String appId) {
        // 查询用户加入的轻应用角色列表
        List<LowAppAuthRoleUser> lowAppAuthRoleUsers = lowAppAuthRoleUserMapper.selectAuthUserRoleList(userId, appId);
        if (lowAppAuthRoleUsers == null || lowAppAuthRoleUsers.size() == 0) {
            return null;
        } else {
            return baseMapper.getLowAppAuthRoleList(lowAppAuthRoleUsers);
        }
    }
}
