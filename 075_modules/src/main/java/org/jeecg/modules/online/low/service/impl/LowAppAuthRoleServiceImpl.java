/*
 * Manages the authorization roles of a low-code app and works out what a user may do in that app.
 * Role rows are stored through the inherited MyBatis-Plus service. Their child permission rows
 * (record, operation, form and field) go through four separate services keyed by role id, so
 * create, update, copy and delete handle the role row and then its children. Every permission
 * query starts from getUserRoleList, and a role coded admin returns full access at once. Otherwise
 * permissions are merged across the user's roles: easy-mode roles use fixed record and operation
 * rows, and super-mode roles use per-form settings.
 */
package org.jeecg.modules.online.low.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.annotation.DbType;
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

import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.common.lowapp.model.LowAppFormAuthRecordModel;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.low.constant.LowAppConstants;
import org.jeecg.modules.online.low.auth.FormAuthHelper;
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
 * @Description: 低代码平台角色定义
 */
@Service("lowAppAuthRoleServiceImpl")
public class LowAppAuthRoleServiceImpl extends ServiceImpl<LowAppAuthRoleMapper, LowAppAuthRole> implements ILowAppAuthRoleService {
    /**
     * Child-permission services. Each is queried or written by role id, and the super-mode queries
     * also filter by form code.
     */
    @Autowired
    ILowAppAuthRecordService lowAppAuthRecordService;
    @Autowired
    ILowAppAuthOperationService lowAppAuthOperationService;
    @Autowired
    ILowAppAuthFormService lowAppAuthFormService;
    @Autowired
    ILowAppAuthFieldService lowAppAuthFieldService;
    /**
     * Read only by queryRoleInfo, to attach the app's form menus to a role.
     */
    @Autowired
    LowAppMenuMapper lowAppMenuMapper;
    /**
     * Role-to-user link rows. They feed getUserRoleList, the member listing and addUser2AdminRole.
     */
    @Autowired
    LowAppAuthRoleUserMapper lowAppAuthRoleUserMapper;
    /**
     * Read only to find the app owner id while listing role members.
     */
    @Autowired
    LowAppMapper lowAppMapper;

    /**
     * Injected lazily. It is used only by getFormAuth, to list every view of a form.
     */
    @Lazy
    @Autowired
    IDesformBaseApi desformBaseApi;

    /**
     * Seeds three roles for a new app. The admin role gets no child rows and no mode. The member
     * and readonly roles are created in easy mode, each with one record row and one operation row
     * per EasyAuthOperationEnum constant. Each role is saved before its children because the
     * children need its generated id. Only the admin id is returned, so callers wanting the other
     * two ids must query them.
     */
    @Override
    public String createDefaultRoles(String appId) {

        // 1 创建管理员角色
        LowAppAuthRole admin = new LowAppAuthRole("管理员", "admin", appId);
        admin.setOrderNum(1);
        this.save(admin);

        // 2 创建成员角色
        LowAppAuthRole element = new LowAppAuthRole("成员", "element", appId);
        element.setOrderNum(2);
        // The same mode string is stored on both non-admin roles and passed to every operation row
        // built below.
        String authMode = "easy";
        element.setAuthMode(authMode);
        this.save(element);
        // The id exists only after save has assigned it, so it is read here, after the save.
        String elementRoleId = element.getId();

        // 2 - 1 成员的easy模式 记录权限
        LowAppAuthRecord elementRecord = LowAppAuthRecord.createElementAuth(elementRoleId);
        lowAppAuthRecordService.save(elementRecord);
        // 2 - 2 成员的easy模式 操作权限
        List<LowAppAuthOperation> elementOperationList = new ArrayList<>();
        // Member operations are all created with status 1, one row per enum constant.
        for (EasyAuthOperationEnum eaoe : EasyAuthOperationEnum.values()) {
            LowAppAuthOperation eleOp = new LowAppAuthOperation(elementRoleId, eaoe.getOpKey(), authMode, 1);
            elementOperationList.add(eleOp);
        }
        lowAppAuthOperationService.saveBatch(elementOperationList);

        // 3 创建只读角色
        LowAppAuthRole readonly = new LowAppAuthRole("只读", "readonly", appId);
        readonly.setOrderNum(3);
        readonly.setAuthMode(authMode);
        this.save(readonly);
        String readonlyRoleId = readonly.getId();

        // 3 - 1 只读的easy模式 记录权限
        LowAppAuthRecord readonlyRecord = LowAppAuthRecord.createReadOnlyAuth(readonlyRoleId);
        lowAppAuthRecordService.save(readonlyRecord);
        // 3 - 2 只读的easy模式 操作权限
        List<LowAppAuthOperation> readOnlyOperationList = new ArrayList<>();
        for (EasyAuthOperationEnum eaoe : EasyAuthOperationEnum.values()) {
            LowAppAuthOperation onlyReadOp = new LowAppAuthOperation(readonlyRoleId, eaoe.getOpKey(), authMode, 1);
            // Readonly differs from member only here. For an enum of ADD plus two other constants,
            // readonly stores statuses 0,1,1 while member stores 1,1,1.
            if (eaoe == EasyAuthOperationEnum.ADD) {
                onlyReadOp.setOpStatus(0);
            }
            readOnlyOperationList.add(onlyReadOp);
        }
        lowAppAuthOperationService.saveBatch(readOnlyOperationList);

        //注意，这里只返回了管理员的主键id
        return admin.getId();
    }

    /**
     * Builds the editing view of one role: its base fields, the child lists chosen by mode, and
     * the app's form menus. Easy mode loads only easy record and operation rows. Any other mode,
     * null included, loads super record and operation rows plus form and field rows. Returns null
     * when the id matches no role.
     */
    @Override
    public AppAuthRoleInfo queryRoleInfo(String roleId) {

        //基础角色信息
        LowAppAuthRole role = this.getById(roleId);
        if (role != null) {
            AppAuthRoleInfo roleInfo = new AppAuthRoleInfo(role);
            //权限模式
            String authMode = roleInfo.getAuthMode();
            if ("easy".equals(authMode)) {
                //记录权限
                List<LowAppAuthRecord> recordList = lowAppAuthRecordService.queryList("easy", roleId, null);
                roleInfo.setRecordAuthList(recordList);
                //操作权限
                List<LowAppAuthOperation> opList = lowAppAuthOperationService.queryList("easy", roleId, null);
                roleInfo.setOperationAuthList(opList);
            } else {
                //记录权限
                List<LowAppAuthRecord> recordList = lowAppAuthRecordService.queryList("super", roleId, null);
                roleInfo.setRecordAuthList(recordList);
                //操作权限
                List<LowAppAuthOperation> opList = lowAppAuthOperationService.queryList("super", roleId, null);
                roleInfo.setOperationAuthList(opList);
                //表单权限
                List<LowAppAuthForm> formList = lowAppAuthFormService.queryList(roleId, null);
                roleInfo.setFormAuthList(formList);
                //字段权限
                List<LowAppAuthField> fieldList = lowAppAuthFieldService.queryList(roleId, null);
                roleInfo.setFieldAuthList(fieldList);
            }
            //应用菜单信息
            String appId = role.getAppId();
            // Menus come from the role's own app id. Deleted menus are left out, and so are menus
            // whose type is not one of the three form kinds.
            LambdaQueryWrapper<LowAppMenu> menuWrapper = new LambdaQueryWrapper<>();
            menuWrapper.eq(LowAppMenu::getAppId, appId)
                    .eq(LowAppMenu::getDelFlag, CommonConstant.DEL_FLAG_0)
                    .in(LowAppMenu::getType, "desform", "drag", "form");
            List<LowAppMenu> menuList = lowAppMenuMapper.selectList(menuWrapper);
            roleInfo.setMenuList(menuList);
            return roleInfo;
        }
        return null;
    }

    /**
     * The role is saved before saveAuthChildren runs, because that helper needs the generated id
     * to link the child rows. appId and orderNum are set explicitly after the constructor,
     * whatever that constructor copies. Returns the new role id.
     */
    @Override
    public String createAuthRole(AppAuthRoleInfo roleInfo) {

        //先保存角色，得到角色id
        LowAppAuthRole role = new LowAppAuthRole(roleInfo);
        role.setAppId(roleInfo.getAppId());
        role.setOrderNum(roleInfo.getOrderNum());
        this.save(role);
        String roleId = role.getId();

        //其余的权限配置
        saveAuthChildren(roleId, roleInfo);

        return roleId;
    }

    /**
     * Stamps every child row in roleInfo with roleId and batch-saves each list. Null or empty
     * lists are skipped. The lists are modified in place, so the caller's objects carry the role
     * id afterwards.
     */
    private void saveAuthChildren(String roleId, AppAuthRoleInfo roleInfo) {
        String authMode = roleInfo.getAuthMode();

        //记录权限
        List<LowAppAuthRecord> recordAuthList = roleInfo.getRecordAuthList();
        if (recordAuthList != null && recordAuthList.size() > 0) {
            recordAuthList.forEach(temp -> {
                // Record rows always take the role's mode, whatever mode they arrived with.
                temp.setAppRoleId(roleId);
                //权限模式
                temp.setAuthMode(authMode);
            });
            lowAppAuthRecordService.saveBatch(recordAuthList);
        }

        //操作权限
        List<LowAppAuthOperation> operationAuthList = roleInfo.getOperationAuthList();
        if (operationAuthList != null && operationAuthList.size() > 0) {
            operationAuthList.forEach(temp -> {
                temp.setAppRoleId(roleId);
                // In easy mode opType is forced to easy. In super mode each operation keeps the
                // opType the caller sent.
                if ("easy".equals(authMode)) {
                    temp.setOpType(authMode);
                }
            });
            lowAppAuthOperationService.saveBatch(operationAuthList);
        }

        //表单权限
        List<LowAppAuthForm> formAuthList = roleInfo.getFormAuthList();
        if (formAuthList != null && formAuthList.size() > 0) {
            formAuthList.forEach(temp -> {
                temp.setAppRoleId(roleId);
            });
            lowAppAuthFormService.saveBatch(formAuthList);
        }

        //字段权限
        List<LowAppAuthField> fieldAuthList = roleInfo.getFieldAuthList();
        if (fieldAuthList != null && fieldAuthList.size() > 0) {
            fieldAuthList.forEach(temp -> {
                temp.setAppRoleId(roleId);
            });
            lowAppAuthFieldService.saveBatch(fieldAuthList);
        }
    }

    /**
     * Removes all four kinds of child rows for a role. It is used before re-saving in
     * updateAuthRole and before removing the role in deleteAuthRole.
     */
    private void deleteAuthChildren(String roleId) {
        //记录权限
        lowAppAuthRecordService.deleteByRoleId(roleId);
        //操作级权限
        lowAppAuthOperationService.deleteByRoleId(roleId);
        //表单权限
        lowAppAuthFormService.deleteByRoleId(roleId);
        //字段权限
        lowAppAuthFieldService.deleteByRoleId(roleId);
    }

    /**
     * Replaces the permissions rather than merging them. The role row is updated, then all its
     * child rows are deleted and the submitted lists saved again, so anything left out of roleInfo
     * is lost. roleInfo must carry the role id, both for updateById and for relinking the
     * children.
     */
    @Override
    public void updateAuthRole(AppAuthRoleInfo roleInfo) {
        //此处未判断是否是管理员账号
        LowAppAuthRole role = new LowAppAuthRole(roleInfo);
        this.updateById(role);

        //先删除角色权限信息
        String roleId = roleInfo.getId();
        // Deletion has to come first; saving first would make this delete remove the freshly saved
        // rows as well.
        this.deleteAuthChildren(roleId);
        //保存新的权限信息
        this.saveAuthChildren(roleId, roleInfo);
    }

    @Override
    public void deleteAuthRole(String roleId) {
        // Child rows are removed before the role row itself.
        this.deleteAuthChildren(roleId);
        this.removeById(roleId);
    }

    /**
     * Clones a role under a new name in the same app, then copies its child rows to the new role.
     * orderNum is one above the source, with null counted as 0, so null becomes 1 and 3 becomes 4.
     * The source mode decides what is copied: easy copies easy record and operation rows, and any
     * other mode copies super record and operation rows plus form and field rows. Returns the new
     * id, or null when the source role does not exist.
     */
    @Override
    public String copyAuthRole(String oldAppRoleId, String roleName) {
        LowAppAuthRole oldRole = this.getById(oldAppRoleId);
        if (oldRole != null) {
            String newAppRoleId;
            //1 复制角色
            LowAppAuthRole newRole = new LowAppAuthRole();
            Integer orderNum = oldRole.getOrderNum();
            if (orderNum == null) {
                orderNum = 0;
            }
            newRole.setOrderNum(orderNum + 1);
            newRole.setName(roleName);
            newRole.setAppId(oldRole.getAppId());
            newRole.setAuthMode(oldRole.getAuthMode());
            newRole.setDescription(oldRole.getDescription());
            newRole.setTenantId(oldRole.getTenantId());
            this.save(newRole);
            newAppRoleId = newRole.getId();

            if ("easy".equals(oldRole.getAuthMode())) {
                List<LowAppAuthRecord> recordList = lowAppAuthRecordService.queryList("easy", oldAppRoleId, null);
                if (recordList != null && recordList.size() > 0) {
                    List<LowAppAuthRecord> newRecordList = new ArrayList<>();
                    for (LowAppAuthRecord oldRecord : recordList) {
                        LowAppAuthRecord newRecord = new LowAppAuthRecord();
                        // copyProperties also copies the old primary key. Clearing it lets
                        // saveBatch insert the row under a fresh key, and appRoleId is repointed
                        // to the new role. Every copy loop below follows this pattern.
                        BeanUtils.copyProperties(oldRecord, newRecord);
                        newRecord.setAppRoleId(newAppRoleId);
                        newRecord.setId(null);
                        newRecordList.add(newRecord);
                    }
                    lowAppAuthRecordService.saveBatch(newRecordList);
                }

                List<LowAppAuthOperation> opList = lowAppAuthOperationService.queryList("easy", oldAppRoleId, null);
                if (opList != null && opList.size() > 0) {
                    List<LowAppAuthOperation> newOpList = new ArrayList<>();
                    for (LowAppAuthOperation oldOp : opList) {
                        LowAppAuthOperation newOp = new LowAppAuthOperation();
                        BeanUtils.copyProperties(oldOp, newOp);
                        newOp.setAppRoleId(newAppRoleId);
                        newOp.setId(null);
                        newOpList.add(newOp);
                    }
                    lowAppAuthOperationService.saveBatch(newOpList);
                }

            } else {
                //记录权限数据
                List<LowAppAuthRecord> recordList = lowAppAuthRecordService.queryList("super", oldAppRoleId, null);
                if (recordList != null && recordList.size() > 0) {
                    List<LowAppAuthRecord> newRecordList = new ArrayList<>();
                    for (LowAppAuthRecord oldRecord : recordList) {
                        LowAppAuthRecord newRecord = new LowAppAuthRecord();
                        BeanUtils.copyProperties(oldRecord, newRecord);
                        newRecord.setAppRoleId(newAppRoleId);
                        newRecord.setId(null);
                        newRecordList.add(newRecord);
                    }
                    lowAppAuthRecordService.saveBatch(newRecordList);
                }

                //操作权限数据
                List<LowAppAuthOperation> opList = lowAppAuthOperationService.queryList("super", oldAppRoleId, null);
                if (opList != null && opList.size() > 0) {
                    List<LowAppAuthOperation> newOpList = new ArrayList<>();
                    for (LowAppAuthOperation oldOp : opList) {
                        LowAppAuthOperation newOp = new LowAppAuthOperation();
                        BeanUtils.copyProperties(oldOp, newOp);
                        newOp.setAppRoleId(newAppRoleId);
                        newOp.setId(null);
                        newOpList.add(newOp);
                    }
                    lowAppAuthOperationService.saveBatch(newOpList);
                }

                //表单权限数据
                List<LowAppAuthForm> formList = lowAppAuthFormService.queryList(oldAppRoleId, null);
                if (formList != null && formList.size() > 0) {
                    List<LowAppAuthForm> newFormAuthList = new ArrayList<>();
                    for (LowAppAuthForm oldForm : formList) {
                        LowAppAuthForm newForm = new LowAppAuthForm();
                        BeanUtils.copyProperties(oldForm, newForm);
                        newForm.setAppRoleId(newAppRoleId);
                        newForm.setId(null);
                        newFormAuthList.add(newForm);
                    }
                    lowAppAuthFormService.saveBatch(newFormAuthList);
                }

                //表单字段权限数据
                List<LowAppAuthField> fieldList = lowAppAuthFieldService.queryList(oldAppRoleId, null);
                if (fieldList != null && fieldList.size() > 0) {
                    List<LowAppAuthField> newFieldAuthList = new ArrayList<>();
                    for (LowAppAuthField oldField : fieldList) {
                        LowAppAuthField newField = new LowAppAuthField();
                        BeanUtils.copyProperties(oldField, newField);
                        newField.setAppRoleId(newAppRoleId);
                        newField.setId(null);
                        newFieldAuthList.add(newField);
                    }
                    lowAppAuthFieldService.saveBatch(newFieldAuthList);
                }

            }

            return newAppRoleId;
        }
        return null;
    }

    /**
     * Lists the users and departments assigned to an app's roles, one entry per relation id. The
     * mapper returns one row per role assignment, with SQL chosen by the database type. Rows that
     * share a relationId are folded into one entry whose authRoleId joins their role ids with
     * commas, in row order. For example, rows (u1,r1), (d1,r2), (u1,r3) give u1 with "r1,r3" and
     * d1 with "r2". Returns null when nothing matches.
     */
    @Override
    public List<AppAuthRoleUser> selectAuthRoleUserList(AppAuthRoleUser roleUser) {
        DbType databaseTypeEnum = CommonUtils.getDatabaseTypeEnum();
        List<AppAuthRoleUser> allList = lowAppAuthRoleUserMapper.selectAuthRoleUserList(roleUser, databaseTypeEnum.getDb());
        if (allList != null && allList.size() > 0) {
            String ownerId = null;
            // The owner id comes from the app named in the request. When no such app exists,
            // ownerId stays null and no entry is flagged as owner.
            LowApp app = lowAppMapper.selectById(roleUser.getAppId());
            if (app != null) {
                ownerId = app.getOwnerId();
            }
            //找到用户&部门id 去重
            List<String> relationIds = allList.stream().map(AppAuthRoleUser::getRelationId).distinct().collect(Collectors.toList());
            Map<String, AppAuthRoleUser> map = new LinkedHashMap<>();
            for (String relationId : relationIds) {
                for (AppAuthRoleUser temp : allList) {
                    if (relationId.equals(temp.getRelationId())) {
                        AppAuthRoleUser roleUserTemp = map.get(relationId);
                        if (roleUserTemp == null) {
                            roleUserTemp = new AppAuthRoleUser();
                            // The first matching row is copied, so appending role ids below
                            // changes the copy and not the mapper's row.
                            BeanUtils.copyProperties(temp, roleUserTemp);
                        } else {
                            String authRoleId = roleUserTemp.getAuthRoleId();
                            String newAuthRoleIds = authRoleId + "," + temp.getAuthRoleId();
                            roleUserTemp.setAuthRoleId(newAuthRoleIds);
                        }
                        // isOwner is set only for a user entry, one whose type equals the USER
                        // enum's table, whose id equals the owner id. A department with the same
                        // id is not marked.
                        if (ownerId != null && ownerId.equals(relationId) && AuthRoleUserTypeEnum.USER.getTable().equals(roleUserTemp.getType())) {
                            roleUserTemp.setIsOwner(true);
                        }
                        map.put(relationId, roleUserTemp);
                    }
                }
            }
            return map.values().stream().collect(Collectors.toList());
        }
        return null;
    }

    /**
     * Decides which forms a user may see in an app's menu. An admin role sets readAll and hasAdmin
     * and stops the scan. An easy-mode role sets only readAll, and the scan goes on, so a later
     * admin role can still set hasAdmin. When neither occurs, the readable form codes of all roles
     * are unioned. Returns null when the user has no roles in the app.
     */
    @Override
    public AuthFormReadInfo getMenuReadInfo(String userId, String appId) {
        List<LowAppAuthRole> roleList = this.getUserRoleList(userId, appId);
        if (roleList == null || roleList.size() == 0) {
            return null;
        }
        AuthFormReadInfo info = new AuthFormReadInfo();
        //循环角色权限信息
        //1 先判断easy模式或管理员角色 全部可读
        for (LowAppAuthRole role : roleList) {
            // 管理员角色
            if ("admin".equals(role.getCode())) {
                info.setReadAll(true);
                info.setHasAdmin(true);
                break;
            } else if ("easy".equals(role.getAuthMode())) {
                info.setReadAll(true);
            }
        }

        //不全量查询的条件 设置表单权限key集合
        if (info.isReadAll() == false) {
            // A set is used so a form readable through several roles appears once.
            Set<String> formCodeRoleSet = new HashSet<>();
            for (LowAppAuthRole role : roleList) {
                List<String> formList = lowAppAuthFormService.queryReadFormCodeList(role.getId());
                formCodeRoleSet.addAll(formList);
            }
            // The list follows HashSet iteration order, so its order is unspecified.
            List<String> formCodeList = new ArrayList<>(formCodeRoleSet);
            info.setFormCodeList(formCodeList);
        }
        return info;
    }

    /**
     * Builds the permission model for one form for a user. If any role is admin, the model holds
     * only appId, the form code and hasAdmin. Otherwise each easy role applies its record and
     * operation rows, and each super role applies its view, record, button and field settings for
     * this form. Roles of any other mode are skipped. All roles write into the same model through
     * the FormAuthHelper calls. Returns null when the user has no roles in the app.
     */
    @Override
    public LowAppFormAuthModel getFormAuth(String userId, String appId, String formCode) {
        List<LowAppAuthRole> roleList = this.getUserRoleList(userId, appId);
        if (roleList == null || roleList.size() == 0) {
            return null;
        }
        LowAppFormAuthModel model = new LowAppFormAuthModel();
        model.setAppId(appId);
        model.setDesignFormCode(formCode);
        //1 判断管理员角色
        for (LowAppAuthRole role : roleList) {
            // 管理员角色
            if ("admin".equals(role.getCode())) {
                model.setHasAdmin(true);
                break;
            }
        }
        if (model.isHasAdmin()) {
            return model;
        }

        // addMap and editMap are handed to applyFieldAuth for every super role and read after the
        // loop. A key mapped to false ends up excluded.
        Map<String, Boolean> addMap = new HashMap<>();
        Map<String, Boolean> editMap = new HashMap<>();
        // editFlag turns true once applyFieldAuth reports true for any super role, and it is
        // passed back in for later roles. Once true, no field is excluded at all.
        boolean editFlag = false;
        for (LowAppAuthRole role : roleList) {
            if ("easy".equals(role.getAuthMode())) {

                //easy 记录权限
                List<LowAppAuthRecord> recordList = lowAppAuthRecordService.queryList("easy", role.getId(), null);
                // Easy rows are looked up with a null form code. The super queries below pass
                // formCode.
                FormAuthHelper.applyEasyRecordAuth(model, recordList);
                // 按钮权限
                List<LowAppAuthOperation> opList = lowAppAuthOperationService.queryList("easy", role.getId(), null);
                FormAuthHelper.applyFormOperations(model, opList);
                continue;
            }
            // 只处理super模式的角色
            if (!"super".equals(role.getAuthMode())) {
                continue;
            }
            //表单权限(全量)
            List<LowAppAuthForm> authFormList = lowAppAuthFormService.queryList(role.getId(), formCode);
            //补全生成查看数据
            List<String> tempViewIdList = authFormList.stream().map(LowAppAuthForm::getViewId).filter(oConvertUtils::isNotEmpty).collect(Collectors.toList());
            List<JSONObject> viewList = desformBaseApi.getViewListByCode(formCode);
            viewList.stream().map(temp -> {
                return temp.getString("id");
            }).filter(temp -> {
                return !tempViewIdList.contains(temp);
            }).collect(Collectors.toList()).forEach(temp -> {
                authFormList.add(new LowAppAuthForm()
                        .setAppRoleId(role.getId())
                        .setDesignFormCode(formCode)
                        .setViewId(temp)
                        .setAuthType("view")
                        .setAuthCreate(0)
                        .setAuthRead(0)
                        .setAuthUpdate(0)
                        .setAuthDelete(0)
                );
            });

            //解析表单权限到Model
            Map<String, Boolean> authMap = FormAuthHelper.buildViewAuth(model, authFormList);

            //Super 记录权限
            List<LowAppAuthRecord> recordList = lowAppAuthRecordService.queryList("super", role.getId(), formCode);
            FormAuthHelper.applyRecordAuth(model, recordList, authMap);

            //按钮权限
            List<LowAppAuthOperation> opList = lowAppAuthOperationService.queryList("super", role.getId(), formCode);
            FormAuthHelper.applyButtonOperations(model, opList);

            //2 字段权限
            List<LowAppAuthField> fieldAuthList = lowAppAuthFieldService.queryList(role.getId(), formCode);
            boolean enabledUpdateField = FormAuthHelper.applyFieldAuth(addMap, editMap, fieldAuthList, editFlag);
            if (enabledUpdateField) {
                editFlag = true;
            }
        }

        // A field is excluded only if its final map value is false. With editFlag true, both lists
        // stay empty but are still set on the model.
        List<String> excludeFields = new ArrayList<>();
        List<String> excludeUpdateFields = new ArrayList<>();
        //添加字段逻辑
        if (editFlag == false) {
            //added 删除不可添加的字段
            for (String fieldKey : addMap.keySet()) {
                if (addMap.get(fieldKey) == false) {
                    excludeFields.add(fieldKey);
                }
            }
            //edited 删除不可编辑的字段
            for (String fieldKey : editMap.keySet()) {
                if (editMap.get(fieldKey) == false) {
                    excludeUpdateFields.add(fieldKey);
                }
            }
        }
        model.setExcludeFields(excludeFields);
        model.setExcludeUpdateFields(excludeUpdateFields);

        return model;
    }

    /**
     * Resolves the record scope a user gets when reading a form. An appId of "-1" returns a model
     * built with true and skips the role lookup. Update and delete go to getLowAppUpdateAuth;
     * every other authType is treated as a read. Admin returns at once with hasAdmin set.
     * Otherwise, starting from an empty model, each candidate replaces the current result when the
     * result compares lower than it. Returns null when the user has no roles.
     */
    @Override
    public LowAppFormAuthRecordModel getLowAppReadAuth(String userId, String appId, String designFormCode, String authType) {
        if ("-1".equals(appId)) {
            return new LowAppFormAuthRecordModel(true);
        } else if ("update".equals(authType) || "delete".equals(authType)) {
            return getLowAppUpdateAuth(userId, appId, designFormCode, authType);
        }

        List<LowAppAuthRole> roleList = this.getUserRoleList(userId, appId);
        if (roleList == null || roleList.size() == 0) {
            return null;
        }
        LowAppFormAuthRecordModel joinRecordModel = new LowAppFormAuthRecordModel();


        //如果是非编辑
        //1 查看是否有管理员角色
        for (LowAppAuthRole role : roleList) {
            // 管理员角色
            if ("admin".equals(role.getCode())) {
                joinRecordModel.setHasAdmin(true);
                break;
            }
        }
        if (joinRecordModel.isHasAdmin()) {
            return joinRecordModel;
        }

        for (LowAppAuthRole role : roleList) {
            if ("easy".equals(role.getAuthMode())) {
                //easy 记录权限
                List<LowAppAuthRecord> recordList = lowAppAuthRecordService.queryList("easy", role.getId(), null);
                if (recordList != null && recordList.size() > 0) {
                    for (LowAppAuthRecord recordTemp : recordList) {
                        // Only a subordinate value exactly equal to 1 turns on subordinate scope.
                        boolean subordinate = recordTemp.getSubordinate().equals(1);
                        LowAppFormAuthRecordModel model = new LowAppFormAuthRecordModel();
                        model.setSubStatus(subordinate);
                        // Easy read scope has two outcomes: the RJUM key maps to join, and any
                        // other key maps to all.
                        if (EasyAuthRecordEnum.RJUM.getType().equals(recordTemp.getScopeKey())) {
                            model.setScope("join");
                        } else {
                            //如果是默认全查询
                            model.setScope("all");
                        }

                        if (joinRecordModel.compareTo(model) < 0) {
                            joinRecordModel = model;
                        }
                    }
                }
                continue;
            }
            //查询 read 权限
            List<LowAppAuthForm> formAuthList = lowAppAuthFormService.queryList(role.getId(), designFormCode);
            boolean authRead = false;
            for (LowAppAuthForm formTemp : formAuthList) {
                if ("form".equals(formTemp.getAuthType()) || "desform".equals(formTemp.getAuthType())) {
                    authRead = LowAppConstants.ENABLED_DEFAULT.equals(formTemp.getAuthRead());
                }
            }
            if (authRead) {
                //针对表单的所有记录权限
                List<LowAppAuthRecord> recordList = lowAppAuthRecordService.queryList("super", role.getId(), designFormCode);
                LowAppFormAuthRecordModel model = null;
                // A read-enabled role with no super record rows defaults to join scope without
                // subordinates.
                if (recordList == null || recordList.size() == 0) {
                    model = new LowAppFormAuthRecordModel("join", false);
                } else {
                    // Only read-type rows count, and the last one wins. If none is read-type,
                    // model stays null and the role contributes nothing.
                    for (LowAppAuthRecord recordTemp : recordList) {
                        if ("read".equals(recordTemp.getScopeType())) {
                            String scopeKey = recordTemp.getScopeKey();
                            boolean subordinate = recordTemp.getSubordinate().equals(1);
                            model = new LowAppFormAuthRecordModel(scopeKey, subordinate);
                        }
                    }
                }

                if (model != null && joinRecordModel.compareTo(model) < 0) {
                    joinRecordModel = model;
                }

            }
        }
        return joinRecordModel;
    }

    /**
     * Resolves the record scope for update or delete, using the same merge as the read path. Easy
     * roles map RAUA to all, READONLY to readonly and any other key to own. A super role counts
     * only when its last form-level entry enables the requested action. Admin returns hasAdmin at
     * once, and a user with no roles gets null.
     */
    @Override
    public LowAppFormAuthRecordModel getLowAppUpdateAuth(String userId, String appId, String designFormCode, String authType) {
        List<LowAppAuthRole> roleList = this.getUserRoleList(userId, appId);
        if (roleList == null || roleList.size() == 0) {
            return null;
        }
        LowAppFormAuthRecordModel joinRecordModel = new LowAppFormAuthRecordModel();

        //1 查看是否有管理员角色
        for (LowAppAuthRole role : roleList) {
            // 管理员角色
            if ("admin".equals(role.getCode())) {
                joinRecordModel.setHasAdmin(true);
                break;
            }
        }
        if (joinRecordModel.isHasAdmin()) {
            return joinRecordModel;
        }

        for (LowAppAuthRole role : roleList) {
            if ("easy".equals(role.getAuthMode())) {
                //easy 记录权限
                List<LowAppAuthRecord> recordList = lowAppAuthRecordService.queryList("easy", role.getId(), null);
                if (recordList != null && recordList.size() > 0) {
                    for (LowAppAuthRecord recordTemp : recordList) {
                        boolean subordinate = recordTemp.getSubordinate().equals(1);
                        LowAppFormAuthRecordModel model = new LowAppFormAuthRecordModel();
                        model.setSubStatus(subordinate);
                        if (EasyAuthRecordEnum.RAUA.getType().equals(recordTemp.getScopeKey())) {
                            model.setScope("all");
                        } else if (EasyAuthRecordEnum.READONLY.getType().equals(recordTemp.getScopeKey())) {
                            //只读
                            model.setScope("readonly");
                        } else {
                            model.setScope("own");
                        }

                        if (joinRecordModel.compareTo(model) < 0) {
                            joinRecordModel = model;
                        }
                    }
                }
                continue;
            }
            //查询 编辑或删除 权限
            List<LowAppAuthForm> formAuthList = lowAppAuthFormService.queryList(role.getId(), designFormCode);
            // For an authType other than update or delete, authEnable stays false, so super roles
            // add nothing.
            boolean authEnable = false;
            for (LowAppAuthForm formTemp : formAuthList) {
                //如果不是表单 则跳过
                if ("form".equals(formTemp.getAuthType()) == false && "desform".equals(formTemp.getAuthType()) == false) {
                    continue;
                }
                if ("update".equals(authType)) {
                    authEnable = LowAppConstants.ENABLED_DEFAULT.equals(formTemp.getAuthUpdate());
                } else if ("delete".equals(authType)) {
                    authEnable = LowAppConstants.ENABLED_DEFAULT.equals(formTemp.getAuthDelete());
                }
            }
            if (authEnable) {
                //针对表单的所有记录权限
                List<LowAppAuthRecord> recordList = lowAppAuthRecordService.queryList("super", role.getId(), designFormCode);
                LowAppFormAuthRecordModel model = null;
                if (recordList == null || recordList.size() == 0) {
                    // An enabled role with no super record rows defaults to own scope without
                    // subordinates.
                    model = new LowAppFormAuthRecordModel("own", false);
                } else {
                    for (LowAppAuthRecord recordTemp : recordList) {
                        // authType is update or delete at this point, because only those can set
                        // authEnable. The last record row whose scopeType matches it decides, and
                        // if none matches, nothing is added.
                        if (authType.equals(recordTemp.getScopeType())) {
                            String scopeKey = recordTemp.getScopeKey();
                            boolean subordinate = recordTemp.getSubordinate().equals(1);
                            model = new LowAppFormAuthRecordModel(scopeKey, subordinate);
                        }
                    }
                }

                if (model != null && joinRecordModel.compareTo(model) < 0) {
                    joinRecordModel = model;
                }

            }
        }
        return joinRecordModel;
    }

    /**
     * Returns the field keys the user may not use for create, update or read. An admin role gives
     * an empty list. The roles are scanned in order. Reaching an easy role, or a non-easy role
     * with no field rows for the form, also grants full access and stops the scan, discarding
     * whatever was collected so far. Otherwise each field's last seen flag decides: if role A sets
     * f1 true and role B later sets it false, f1 is excluded. An unknown authType excludes
     * nothing. Returns null when the user has no roles.
     */
    @Override
    public List<String> getLowAppFormFieldAuth(String userId, String appId, String designFormCode, String authType) {
        List<LowAppAuthRole> roleList = this.getUserRoleList(userId, appId);
        if (roleList == null || roleList.size() == 0) {
            return null;
        }
        List<String> excludeFields = new ArrayList<>();
        boolean administrator = false;
        for (LowAppAuthRole role : roleList) {
            // 管理员角色
            if ("admin".equals(role.getCode())) {
                administrator = true;
                break;
            }
        }

        //如果是管理员角色 则所有字段可写
        if (administrator) {
            // An empty list, not null, means no field is excluded.
            return excludeFields;
        }

        //字段权限key集合
        Map<String, Boolean> columnStatusMap = new HashMap<>();
        for (LowAppAuthRole role : roleList) {

            if ("easy".equals(role.getAuthMode())) {
                administrator = true;
                break;
            }
            //字段权限
            List<LowAppAuthField> fieldList = lowAppAuthFieldService.queryList(role.getId(), designFormCode);
            if (fieldList == null || fieldList.size() == 0) {
                administrator = true;
                break;
            }
            for (LowAppAuthField fieldTemp : fieldList) {
                String fieldKey = fieldTemp.getFieldKey();
                //添加字段逻辑
                if ("create".equals(authType)) {
                    if (LowAppConstants.ENABLED_DEFAULT.equals(fieldTemp.getAuthCreate())) {
                        columnStatusMap.put(fieldKey, true);
                    } else {
                        columnStatusMap.put(fieldKey, false);
                    }
                } else if ("update".equals(authType)) {
                    //编辑字段逻辑
                    if (LowAppConstants.ENABLED_DEFAULT.equals(fieldTemp.getAuthUpdate())) {
                        columnStatusMap.put(fieldKey, true);
                    } else {
                        columnStatusMap.put(fieldKey, false);
                    }
                } else if ("read".equals(authType)) {
                    //查看字段逻辑
                    if (LowAppConstants.ENABLED_DEFAULT.equals(fieldTemp.getAuthRead())) {
                        columnStatusMap.put(fieldKey, true);
                    } else {
                        columnStatusMap.put(fieldKey, false);
                    }
                }

            }
        }
        // This flag also covers the easy-role and no-field-row cases, in which the collected map
        // is ignored.
        if (administrator == false) {
            //收集无权限的字段
            for (String fieldKey : columnStatusMap.keySet()) {
                if (!columnStatusMap.get(fieldKey)) {
                    excludeFields.add(fieldKey);
                }
            }
        }
        return excludeFields;
    }

    /**
     * Returns one JSON object per field of the form, holding fieldKey and the create, read and
     * update booleans. Every field that has a row is returned, whether allowed or not. Null means
     * no per-field list applies: the user has no roles, holds admin, or the scan reached an easy
     * role or a non-easy role without field rows, which stops it. computeIfAbsent keeps one object
     * per field, and a later role overwrites all three flags.
     */
    @Override
    public List<JSONObject> getLowAppFormFieldAllAuth(String userId, String appId, String designFormCode) {
        List<LowAppAuthRole> roleList = this.getUserRoleList(userId, appId);
        if (roleList == null || roleList.size() == 0) {
            return null;
        }
        boolean administrator = false;
        for (LowAppAuthRole role : roleList) {
            // 管理员角色
            if ("admin".equals(role.getCode())) {
                administrator = true;
                break;
            }
        }

        //如果是管理员角色 则所有字段可写
        if (administrator) {
            return null;
        }

        //字段权限key集合
        Map<String, JSONObject> columnStatusMap = new HashMap<>();
        for (LowAppAuthRole role : roleList) {

            if ("easy".equals(role.getAuthMode())) {
                administrator = true;
                break;
            }
            //字段权限
            List<LowAppAuthField> fieldList = lowAppAuthFieldService.queryList(role.getId(), designFormCode);
            if (fieldList == null || fieldList.size() == 0) {
                administrator = true;
                break;
            }

            for (LowAppAuthField fieldTemp : fieldList) {
                JSONObject json = columnStatusMap.computeIfAbsent(fieldTemp.getFieldKey(), temp -> {
                    return new JSONObject();
                });
                //添加
                json.put("create", LowAppConstants.ENABLED_DEFAULT.equals(fieldTemp.getAuthCreate()));
                //查看
                json.put("read", LowAppConstants.ENABLED_DEFAULT.equals(fieldTemp.getAuthRead()));
                //编辑
                json.put("update", LowAppConstants.ENABLED_DEFAULT.equals(fieldTemp.getAuthUpdate()));
            }
        }

        if (administrator == false) {
            //收集每个字段的权限
            List<JSONObject> excludeFields = new ArrayList<>();
            for (Map.Entry<String, JSONObject> entry : columnStatusMap.entrySet()) {
                JSONObject value = entry.getValue();
                // fieldKey is written into the stored object itself, and that same object is
                // returned.
                value.put("fieldKey", entry.getKey());
                excludeFields.add(value);
            }

            return excludeFields;
        }
        return null;
    }

    /**
     * True only when one of the user's roles in the app has code admin. A user with no roles gets
     * false, not null.
     */
    @Override
    public boolean hasAdminAuth(String userId, String appId) {
        //查看该用户是否有管理员角色
        List<LowAppAuthRole> roleList = this.getUserRoleList(userId, appId);
        if (roleList == null || roleList.size() == 0) {
            return false;
        }
        boolean hasAdmin = false;
        for (LowAppAuthRole role : roleList) {
            // 管理员角色
            if ("admin".equals(role.getCode())) {
                hasAdmin = true;
                break;
            }
        }
        return hasAdmin;
    }

    @Override
    public boolean hasPackAuth(Integer tenantId, String userId) {
        // A null or zero result from the mapper counts as no permission; any other count counts as
        // permission.
        Integer row = baseMapper.hasPackAuth(tenantId, userId);
        if (row == null || row == 0) {
            return false;
        }
        return true;
    }

    /**
     * Links the user to the app's admin role through a role-user row of type sys_user, recording
     * the creation time and username. If several admin roles are returned, the first is used. If
     * there are none, nothing is inserted.
     */
    @Override
    public void addUser2AdminRole(LoginUser sysUser, String appId) {

        LambdaQueryWrapper<LowAppAuthRole> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(LowAppAuthRole::getAppId, appId)
                .eq(LowAppAuthRole::getCode, "admin");
        List<LowAppAuthRole> roles = baseMapper.selectList(wrapper);
        if (roles != null && roles.size() > 0) {
            LowAppAuthRole adminRole = roles.get(0);
            String roleId = adminRole.getId();
            LowAppAuthRoleUser user = new LowAppAuthRoleUser(roleId, "sys_user", sysUser.getId(), appId);
            user.setCreateTime(new Date());
            user.setCreateBy(sysUser.getUsername());
            lowAppAuthRoleUserMapper.insert(user);
        }
    }

    /**
     * The two-step lookup every permission query here relies on: first the user's role-user rows
     * in the app, then the roles they reference. It returns null rather than an empty list when
     * the user has none, which is why each caller checks for null. The mapper's raw list is passed
     * unchanged to getLowAppAuthRoleList.
     */
    @Override
    public List<LowAppAuthRole> getUserRoleList(String userId, String appId) {
        List authRoleUserList = lowAppAuthRoleUserMapper.selectAuthUserRoleList(userId, appId);
        if (authRoleUserList == null || authRoleUserList.size() == 0) {
            return null;
        }

        return baseMapper.getLowAppAuthRoleList(authRoleUserList);
    }
}
