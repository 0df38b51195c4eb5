/*
 * Manages zero-code apps stored through MyBatis-Plus. It creates an app with its default roles,
 * moves an app between label groups, copies an app within or across tenants, backs an app up and
 * restores it, deletes it logically or fully, changes its owner, keeps per-user sort lists in
 * Redis, and resolves an app's tenant from a token. A copy runs in a fixed order: the app row,
 * then group relations, then menus (group menus first, then forms, then dashboards), then roles
 * with their four permission tables, then processes, buttons, charts and dashboard links through
 * external APIs. Old-to-new id maps are threaded through these steps so each later step can
 * rewrite its references. A backup saves every row under ids derived from the original ids plus a
 * time-based suffix, and a restore deletes the current rows and re-inserts the backup rows mapped
 * back with that same suffix.
 */
package org.jeecg.modules.online.low.service.impl;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.dto.DragRelIdsDTO;
import org.jeecg.common.bpm.api.IBpmBaseExtApi;
import org.jeecg.common.config.TenantContext;
import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.common.drag.api.IDragBaseApi;
import org.jeecg.common.lowapp.model.LowAppCopyMenu;
import org.jeecg.common.lowapp.utils.LowAppCopyUtil;
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.low.entity.LowApp;
import org.jeecg.modules.online.low.entity.LowAppAuthField;
import org.jeecg.modules.online.low.entity.LowAppAuthForm;
import org.jeecg.modules.online.low.entity.LowAppAuthOperation;
import org.jeecg.modules.online.low.entity.LowAppAuthRecord;
import org.jeecg.modules.online.low.entity.LowAppAuthRole;
import org.jeecg.modules.online.low.entity.LowAppAuthRoleUser;
import org.jeecg.modules.online.low.entity.LowAppBackup;
import org.jeecg.modules.online.low.entity.LowAppGroupRelation;
import org.jeecg.modules.online.low.entity.LowAppMenu;
import org.jeecg.modules.online.low.enums.AuthRoleUserTypeEnum;
import org.jeecg.modules.online.low.mapper.LowAppAuthRoleMapper;
import org.jeecg.modules.online.low.mapper.LowAppAuthRoleUserMapper;
import org.jeecg.modules.online.low.mapper.LowAppBackupMapper;
import org.jeecg.modules.online.low.mapper.LowAppGroupRelationMapper;
import org.jeecg.modules.online.low.mapper.LowAppMapper;
import org.jeecg.modules.online.low.mapper.LowAppMenuMapper;
import org.jeecg.modules.online.low.mapper.LowAppRecycleMapper;
import org.jeecg.modules.online.low.service.ILowAppAuthFieldService;
import org.jeecg.modules.online.low.service.ILowAppAuthFormService;
import org.jeecg.modules.online.low.service.ILowAppAuthOperationService;
import org.jeecg.modules.online.low.service.ILowAppAuthRecordService;
import org.jeecg.modules.online.low.service.ILowAppAuthRoleService;
import org.jeecg.modules.online.low.service.ILowAppAuthRoleUserService;
import org.jeecg.modules.online.low.service.ILowAppGroupService;
import org.jeecg.modules.online.low.service.ILowAppService;
import org.jeecg.modules.online.low.vo.LowAppAndOwnerInfo;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 零代码应用
 */
@Slf4j
@Service("lowAppServiceImpl")
public class LowAppServiceImpl extends ServiceImpl<LowAppMapper, LowApp> implements ILowAppService {

    /**
     * Creates the default roles for a new app, and reads and saves copied or restored roles by app
     * id.
     */
    @Autowired
    ILowAppAuthRoleService lowAppAuthRoleService;

    /**
     * Stores the links between a role and a user, each carrying the app id so it can be queried or
     * removed per app.
     */
    @Autowired
    ILowAppAuthRoleUserService lowAppAuthRoleUserService;

    /**
     * Reads and inserts the menus of an app, whose type ("group", "desform", "form", "drag")
     * decides which resource menuUrl points at.
     */
    @Autowired
    LowAppMenuMapper lowAppMenuMapper;

    @Lazy
    @Autowired
    IDesformBaseApi desformBaseApi;

    @Lazy
    @Autowired
    IDragBaseApi dragBaseApi;

    /**
     * Copies, backs up, restores and deletes the processes of an app, keyed by the id mappings or
     * the backup suffix it is given.
     */
    @Lazy
    @Autowired
    ISignalProcessStartApi signalProcessStartApi;

    @Autowired
    ILowAppAuthRecordService lowAppAuthRecordService;

    @Autowired
    ILowAppAuthOperationService lowAppAuthOperationService;

    @Autowired
    ILowAppAuthFormService lowAppAuthFormService;

    @Autowired
    ILowAppAuthFieldService lowAppAuthFieldService;

    @Autowired
    ILowAppGroupService lowAppGroupService;

    /**
     * Used for the recycle-bin list and for the bulk deletes in deleteLowApp, which take either an
     * app id or a list of role ids.
     */
    @Autowired
    LowAppRecycleMapper lowAppRecycleMapper;

    /**
     * Holds the rows that place an app in a group, keyed by app id. Copy, backup, restore and
     * delete each handle these rows on their own.
     */
    @Autowired
    LowAppGroupRelationMapper lowAppGroupRelationMapper;

    @Lazy
    @Autowired
    IBpmBaseExtApi bpmBaseExtApi;

    /**
     * Stores the app-level backup row. Its id is the derived backup id that the backed-up menus,
     * roles and relations use as their app id.
     */
    @Autowired
    LowAppBackupMapper lowAppBackupMapper;

    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseAPI;

    @Autowired
    private LowAppAuthRoleUserMapper lowAppAuthRoleUserMapper;

    @Autowired
    private LowAppAuthRoleMapper lowAppAuthRoleMapper;

    /**
     * A raw RedisTemplate that holds each user's app sort list as a JSON string, one key per
     * tenant and user. See resetAppOrderNum.
     */
    @Autowired
    private RedisTemplate redisTemplate;

    @Override
    public String createApp(LowApp lowApp) {
        // A new app always gets an empty label, and its order number is computed within that same
        // label group.
        String label = "";
        //设置标签分组
        lowApp.setAppLabel(label);
        //设置排序号
        Integer maxOrderNum = baseMapper.selectLabelMaxOrderNum(label);
        // A null max means no app has this label yet, so numbering starts at 0. Otherwise the app
        // goes last; for example, a max of 4 gives 5.
        if(maxOrderNum == null){
            lowApp.setOrderNum(0);
        }else{
            lowApp.setOrderNum(maxOrderNum+1);
        }
        //设置创建人
        LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        // Requires a logged-in Shiro principal, otherwise getPrincipal returns nothing to cast.
        // The creator becomes both the owner and the first authorised user.
        String id = user.getId();
        lowApp.setOwnerId(id);
        lowApp.initCreateValue();
        // MyBatis-Plus save writes the generated id back into lowApp. The role and role-user rows
        // below depend on that id.
        super.save(lowApp);
        // 创建默认角色
        String appId = lowApp.getId();
        // createDefaultRoles returns a single role id, and the creator is bound to that role as a
        // user-type member.
        String roleId = lowAppAuthRoleService.createDefaultRoles(appId);
        //创建默认授权用户
        LowAppAuthRoleUser roleUser = new LowAppAuthRoleUser(roleId, AuthRoleUserTypeEnum.USER.getTable(), id, appId);
        lowAppAuthRoleUserService.save(roleUser);
        // Returns the generated id. The app, its roles and the role user are saved by separate
        // calls, not under a transaction declared on this method.
        return lowApp.getId();
    }

    /**
     * Puts the app at the end of its target label: max order number plus one, or 0 if the label
     * has no apps yet. For example, if the target label holds apps numbered 0 to 2, the moved app
     * gets 3.
     */
    @Override
    public boolean moveToGroup(LowApp lowApp) {
        //设置排序号
        Integer maxOrderNum = baseMapper.selectLabelMaxOrderNum(lowApp.getAppLabel());
        if(maxOrderNum == null){
            lowApp.setOrderNum(0);
        }else{
            lowApp.setOrderNum(maxOrderNum+1);
        }
        // updateById writes the non-null fields of the passed object, so callers send the id, the
        // new label and whatever else they mean to change.
        return super.updateById(lowApp);
    }

    /**
     * 复制应用
     *
     * @param id 应用ID
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String copy(String id) {
        // Loads the source app and reuses the same entity as the new row. After clearDefaultField,
        // save inserts it and the id read back becomes newAppId. Returns null when no app has this
        // id.
        LowApp byId = baseMapper.selectById(id);
        if (byId!= null) {
            // The copying user becomes the owner of the copy and, further down, its admin user.
            LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            //---------------------------------复制应用-----------------------------------------------------
            //清空默认字段
            byId.clearDefaultField();
            //新名称为"老名称-复制"，创建人为当前用户
            byId.setAppName(byId.getAppName() + "-复制");
            byId.setOwnerId(user.getId());
            // The app row must be inserted first, because every later step keys its child rows by
            // newAppId.
            super.save(byId);
            //新应用id
            String newAppId = byId.getId();
            log.info("-------复制应用ID:{}，复制后:{}---------", id, newAppId);
            //---------------------------------复制应用分组-----------------------------------------------------
            //复制应用分组关联关系
            LambdaQueryWrapper<LowAppGroupRelation> relationQueryWrapper = new LambdaQueryWrapper<LowAppGroupRelation>()
                    .eq(LowAppGroupRelation::getAppId, id);
            // Each relation row is re-inserted with the new app id and a null id so that a fresh
            // id is generated. The group ids are kept as they are, so the copy lands in the same
            // groups as the source.
            List<LowAppGroupRelation> relationList = lowAppGroupRelationMapper.selectList(relationQueryWrapper);
            //存在应用分组
            if (CollectionUtils.isNotEmpty(relationList)) {
                //设置新应用ID
                for (LowAppGroupRelation lowAppGroupRelation : relationList) {
                    lowAppGroupRelation.setAppId(newAppId);
                    //清空ID
                    lowAppGroupRelation.setId(null);
                    lowAppGroupRelationMapper.insert(lowAppGroupRelation);
                }
            }

            //---------------------------------复制菜单-----------------------------------------------------
            //查询应用下所有菜单
            LambdaQueryWrapper<LowAppMenu> queryWrapper = new LambdaQueryWrapper<LowAppMenu>()
                    .eq(LowAppMenu::getAppId, id);
            //数据模型，老的表单编码和新表单编码映射关系，Map<old,new>
            Map<String, String> formCodeMap = new HashMap<>();
            //数据模型，老的分组id和新分组ID映射关系，Map<oldGroupId,newGroupId>
            Map<String, String> groupIdMap = new HashMap<>();
            //表单id映射 Map<oldFormId,newFormId>
            Map<String, String> formIdMap = new HashMap<>();
            //查询应用下所有菜单
            List<LowAppMenu> menuList = lowAppMenuMapper.selectList(queryWrapper);
            //视图Id映射关系
            Map<String, String> viewIdMap = new HashMap<>();
            //旧流程ID和新流程ID的映射关系，Map<old,new>
            Map<String, String> processIdMap = null;
            //旧低代码应用ID和新低代码应用ID的映射关系，Map<old,new>
            Map<String,String> appIdMap = null;
            //仪表盘ID映射关系，Map<old,new>
            Map<String, String> viewMenuIdMap = new HashMap<>();
            // The order matters. Group menus are inserted first so groupIdMap exists when form and
            // dashboard menus rewrite their parentId. Form copying fills formCodeMap, formIdMap
            // and viewIdMap. copyDragMenus then also writes its old-to-new dashboard urls into
            // formCodeMap. Each menu is handled by exactly one of the three passes, chosen by its
            // type. In this path appIdMap is null, and so is the dictionary map.
            if (CollectionUtils.isNotEmpty(menuList)) {
                // 1.复制分组 & 构建分组id映射关系
                groupIdMap = this.copyGroupMenus(menuList, newAppId);
                //2.复制表单-desform/form
                this.copyFormMenus(null,menuList, newAppId, viewIdMap, formIdMap, formCodeMap, groupIdMap, appIdMap, null);
                //3.复制仪表板
                viewMenuIdMap = this.copyDragMenus(null,menuList, newAppId, formCodeMap, groupIdMap);
            }
            //---------------------------------复制权限-----------------------------------------------------
            //查询所有权限
            LambdaQueryWrapper<LowAppAuthRole> roleQueryWrapper = new LambdaQueryWrapper<LowAppAuthRole>()
                    .eq(LowAppAuthRole::getAppId, id);
            // Roles are copied after the menus because their form permissions are rewritten
            // through viewIdMap and formCodeMap, which are complete only at this point.
            List<LowAppAuthRole> allAuthRole = lowAppAuthRoleService.list(roleQueryWrapper);
            //新的管理员角色id
            String adminRoleId = null;
            //------------↓↓↓------复制角色
            if (CollectionUtils.isNotEmpty(allAuthRole)) {
                for (LowAppAuthRole authRole : allAuthRole) {
                    if (authRole == null) {
                        continue;
                    }
                    // copyAuthRole saves the role under a new id for the new app, copies its four
                    // permission tables, and returns the new role id.
                    String newRoleId = this.copyAuthRole(null, authRole, newAppId, viewIdMap, formCodeMap);
                    //新的管理员角色id
                    if ("admin".equals(authRole.getCode())) {
                        // Only the role whose code is "admin" becomes the copier's role. If the
                        // source has no such role, adminRoleId stays null when the role user is
                        // built.
                        adminRoleId = newRoleId;
                    }
                }
            }
            //复制授权用户
            LowAppAuthRoleUser roleUser = new LowAppAuthRoleUser(adminRoleId, AuthRoleUserTypeEnum.USER.getTable(), user.getId(), newAppId);
            // Only this single user link is created. The source app's other role users are not
            // carried over by this method.
            lowAppAuthRoleUserService.save(roleUser);

            // 新的表单编码列表
            List<String> newFormCodeList = new ArrayList<>(formCodeMap.values());
            // 复制lowAppCopyMenu对象
            LowAppCopyMenu menu = new LowAppCopyMenu();
            // One LowAppCopyMenu carries all the mappings to the external APIs: form codes
            // (dashboard urls included), form ids, dashboard ids, view ids, and the old and new
            // app ids.
            menu.setFormCodeMapping(formCodeMap);
            menu.setFormIdMapping(formIdMap);
            menu.setDragIdMapping(viewMenuIdMap);
            menu.setViewIdMapping(viewIdMap);
            menu.setAppId(id);
            menu.setNewAppId(newAppId);
            //---------------------------------复制流程-----------------------------------------------------
            processIdMap = signalProcessStartApi.copyAppProcess(menu,false);
            // The form code list and the process map are set only after copyAppProcess returns,
            // since the process map is its result. Here the second argument is false, while
            // copyWithTenantId passes true when the tenants differ.
            menu.setDesignFormCodeList(newFormCodeList);
            // The button and chart calls that follow receive the process mapping, so they run
            // after the process copy.
            menu.setProcessIdMapping(processIdMap);

            //---------------------------------1、更新低代码应用按钮流程ID-----------------------------------------------------
            desformBaseApi.updateLowAppButtonProcessId(menu);
			//---------------------------------2、复制低代码应用图表-----------------------------------------------------
            desformBaseApi.copyLowAppChart(menu);

            //---------------------------------3、更新仪表板关联ID-----------------------------------------------------
            DragRelIdsDTO dto = new DragRelIdsDTO(null, formCodeMap, formIdMap, viewMenuIdMap, viewIdMap, processIdMap, null);
            // The dashboard pages of the copy get all the mappings, so their references to forms,
            // views, dashboards and processes point at the copied ones. The first and last slots
            // are null here; the cross-tenant copy fills the last one with the dictionary mapping.
            dragBaseApi.replacePageRelIdsCrossApp(dto);

            return newAppId;
        }
        return null;
    }

    /**
     *  复制应用（带上租户ID），同时复制应用数据字典
     *
     * @param id 应用ID
     * @param tenantId 租户ID
     * @param originalTenantId 原租户ID
     */
    @Override
    public String copyWithTenantId(String id, String tenantId, String originalTenantId) {
        // The caller's tenant is saved so it can be put back at the end. When originalTenantId is
        // given and differs, TenantContext is switched to it for the queries and saves that
        // follow.
        String tenant = TenantContext.getTenant();
        if (oConvertUtils.isNotEmpty(originalTenantId)) {
            if(!tenant.equals(originalTenantId)){
                TenantContext.setTenant(originalTenantId);
            }
        }
        // The source app is read under whatever tenant TenantContext now holds. When nothing is
        // found, the method returns null.
        LowApp byId = baseMapper.selectById(id);
        if (byId!= null) {
            // tenantId must be a decimal integer string, or Integer.parseInt throws
            // NumberFormatException. For example, "12" becomes 12 and is stamped on the app, the
            // copied roles and the copy request.
            Integer tenantIdValue = Integer.parseInt(tenantId);
            LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            //---------------------------------复制应用-----------------------------------------------------
            //清空默认字段
            byId.clearDefaultField();
            //新名称为"老名称-复制"，创建人为当前用户
            byId.setAppName(byId.getAppName() + "-复制");
            byId.setOwnerId(user.getId());
            // The copy is stamped with the target tenant explicitly, because TenantContext may
            // still hold the source tenant.
            byId.setTenantId(tenantIdValue);
            super.save(byId);
            //新应用id
            String newAppId = byId.getId();
            log.info("-------复制应用 :: 原应用ID:{}，复制后新应用ID:{}---------", id, newAppId);

            //---------------------------------复制应用数据字典-----------------------------------------------------
            // 构建新旧应用ID映射
            Map<String, String> appIdMapping = new HashMap<>();
            // A single-entry old-to-new app id map. updateDesignFormJson uses it to rewrite app id
            // references inside the copied form JSON.
            appIdMapping.put(id, newAppId);
            // 返回一个新旧字典code映射
            Map<String, String> dictCodeMap = sysBaseAPI.copyLowAppDict(id, newAppId, tenantId);

            //---------------------------------复制菜单-----------------------------------------------------
            //查询应用下所有菜单
            LambdaQueryWrapper<LowAppMenu> queryWrapper = new LambdaQueryWrapper<LowAppMenu>()
                    .eq(LowAppMenu::getAppId, id);
            //数据模型，老的表单编码和新表单编码映射关系，Map<old,new>
            Map<String, String> formCodeMap = new HashMap<>();
            //数据模型，老的分组id和新分组ID映射关系，Map<oldGroupId,newGroupId>
            Map<String, String> groupIdMap ;
            //表单id映射 Map<oldFormId,newFormId>
            Map<String, String> formIdMap = new HashMap<>();
            //查询应用下所有菜单
            List<LowAppMenu> menuList = lowAppMenuMapper.selectList(queryWrapper);
            //视图Id映射关系
            Map<String, String> viewIdMap = new HashMap<>();
            //仪表盘ID映射关系，Map<old,new>
            Map<String,String> viewMenuIdMap = new HashMap<>();
            // Same order as in copy. This path also passes the target tenant, the app id map and
            // the dictionary code map from copyLowAppDict, so form JSON and dashboards can be
            // switched to the copied dictionaries.
            if (CollectionUtils.isNotEmpty(menuList)) {
                // 1.复制分组 & 构建分组id映射关系
                groupIdMap = copyGroupMenus(menuList, newAppId);
                //2.复制表单-desform/form
                this.copyFormMenus(tenantIdValue,menuList, newAppId, viewIdMap, formIdMap, formCodeMap, groupIdMap, appIdMapping, dictCodeMap);
                //3.复制仪表板
                viewMenuIdMap = this.copyDragMenus(tenantIdValue,menuList, newAppId, formCodeMap, groupIdMap);
            }
            //---------------------------------复制权限-----------------------------------------------------
            //查询所有权限
            LambdaQueryWrapper<LowAppAuthRole> roleQueryWrapper = new LambdaQueryWrapper<LowAppAuthRole>()
                    .eq(LowAppAuthRole::getAppId, id);
            List<LowAppAuthRole> allAuthRole = lowAppAuthRoleService.list(roleQueryWrapper);
            //新的管理员角色id
            String adminRoleId = null;
            //------------↓↓↓------复制角色
            if (CollectionUtils.isNotEmpty(allAuthRole)) {
                for (LowAppAuthRole authRole : allAuthRole) {
                    if (authRole == null) {
                        continue;
                    }
                    // The role and its permission rows are copied with the target tenant id, so
                    // they belong to the new tenant.
                    String newRoleId = this.copyAuthRole(tenantIdValue, authRole, newAppId, viewIdMap, formCodeMap);
                    //新的管理员角色id
                    if ("admin".equals(authRole.getCode())) {
                        // As in copy, the role coded "admin" receives the copying user. A missing
                        // admin role leaves the role id null.
                        adminRoleId = newRoleId;
                    }
                }
            }
            //复制授权用户
            LowAppAuthRoleUser roleUser = new LowAppAuthRoleUser(adminRoleId, AuthRoleUserTypeEnum.USER.getTable(), user.getId(), newAppId);
            lowAppAuthRoleUserService.save(roleUser);
            // 新的表单编码列表
            List<String> newFormCodeList = new ArrayList<>(formCodeMap.values());

            // 复制lowAppCopyMenu对象
            LowAppCopyMenu menu = new LowAppCopyMenu();
            menu.setFormCodeMapping(formCodeMap);
            menu.setFormIdMapping(formIdMap);
            menu.setDragIdMapping(viewMenuIdMap);
            menu.setViewIdMapping(viewIdMap);
            // Unlike copy, this request also carries the dictionary mapping and the target tenant
            // for the process, button and chart APIs.
            menu.setDictCodeMapping(dictCodeMap);
            menu.setTenantId(tenantIdValue);
            menu.setAppId(id);
            menu.setNewAppId(newAppId);
            //---------------------------------复制流程-----------------------------------------------------
            Map<String, String> processIdMap = null;
            // The second argument is true only when the target and source tenant ids differ
            // according to oConvertUtils.isEqual. Copying into the same tenant passes false, as
            // copy does.
            processIdMap = signalProcessStartApi.copyAppProcess(menu, !oConvertUtils.isEqual(tenantId, originalTenantId));
            menu.setDesignFormCodeList(newFormCodeList);
            menu.setProcessIdMapping(processIdMap);

            //---------------------------------1、更新低代码应用按钮流程ID-----------------------------------------------------
            desformBaseApi.updateLowAppButtonProcessId(menu);
            //---------------------------------2、复制低代码应用图表-----------------------------------------------------
            desformBaseApi.copyLowAppChart(menu);

            //---------------------------------3、更新仪表板关联ID-----------------------------------------------------
            DragRelIdsDTO dto = new DragRelIdsDTO(null, formCodeMap, formIdMap, viewMenuIdMap, viewIdMap, processIdMap, dictCodeMap);
            // The last slot now carries dictCodeMap, so dashboard references to app dictionaries
            // are rewritten to the copied codes.
            dragBaseApi.replacePageRelIdsCrossApp(dto);

            //---------------------------------收尾工作：恢复租户-----------------------------------------------------
            if (oConvertUtils.isNotEmpty(originalTenantId) && !tenant.equals(originalTenantId)) {
                TenantContext.setTenant(tenant);
            }
            return newAppId;
        }
        return null;
    }

    /**
     * 复制授权角色
     * @param tenantIdValue 租户id
     * @param authRole 角色
     * @param newAppId 新应用id
     * @param viewIdMap 新旧视图id映射关系
     * @param formCodeMap 新旧表单编码映射关系
     */
    private String copyAuthRole(Integer tenantIdValue, LowAppAuthRole authRole, String newAppId, Map<String, String> viewIdMap, Map<String, String> formCodeMap) {
        //原角色id
        String oldRoleId = authRole.getId();
        // The loaded role entity is reused. Its old id is captured first because clearDefaultField
        // and save give it a new id, while the permission rows below are still looked up by the
        // old id.
        authRole.setAppId(newAppId);
        authRole.clearDefaultField();
        // A null tenant means a same-tenant copy, so the role keeps the tenant it was loaded with.
        if (tenantIdValue != null) {
            authRole.setTenantId(tenantIdValue);
        }
        lowAppAuthRoleService.save(authRole);
        //新的角色id
        String newRoleId = authRole.getId();
        //复制表单权限
        LambdaQueryWrapper<LowAppAuthForm> authFormQueryWrapper = new LambdaQueryWrapper<LowAppAuthForm>()
                .eq(LowAppAuthForm::getAppRoleId, oldRoleId);
        // Each form permission is moved to the new role. Its form code and view id are translated
        // through the maps built while copying forms.
        List<LowAppAuthForm> appAuthFormList = lowAppAuthFormService.list(authFormQueryWrapper);
        if (CollectionUtils.isNotEmpty(appAuthFormList)) {
            List<LowAppAuthForm> savedFormList = new ArrayList<>();
            for (LowAppAuthForm appAuthForm : appAuthFormList) {
                appAuthForm.setAppRoleId(newRoleId);
                appAuthForm.clearDefaultField();
                String formCode = appAuthForm.getDesignFormCode();
                if (oConvertUtils.isNotEmpty(formCode)) {
                    // A row whose non-empty form code has no mapping is logged and left out of the
                    // batch, so no permission points at a form outside the copy. For example, code
                    // "a" mapped to "b" is rewritten, while an unmapped "c" is dropped. An empty
                    // code is kept unchanged.
                    String newFormCode = formCodeMap.get(formCode);
                    if (oConvertUtils.isEmpty(newFormCode)) {
                        log.error("app复制，授权角色复制时，LowAppAuthForm 表单编码:{} 配置没找到", appAuthForm.getDesignFormCode());
                        continue;
                    }
                    appAuthForm.setDesignFormCode(newFormCode);
                }
                String viewId = appAuthForm.getViewId();
                if (oConvertUtils.isNotEmpty(viewId)) {
                    // View ids are checked the same way: a non-empty view id missing from
                    // viewIdMap drops the row, even if its form code did map.
                    String newViewId = viewIdMap.get(viewId);
                    if (oConvertUtils.isEmpty(newViewId)) {
                        log.error("app复制，授权角色复制时，LowAppAuthForm 视图ID:{} 配置没找到", appAuthForm.getViewId());
                        continue;
                    }
                    appAuthForm.setViewId(newViewId);
                }
                // Only rows that passed both checks are collected. The skipped ones were changed
                // in memory but are never saved.
                savedFormList.add(appAuthForm);
            }
            lowAppAuthFormService.saveBatch(savedFormList);
        }
        //复制记录权限
        LambdaQueryWrapper<LowAppAuthRecord> authRecordQueryWrapper = new LambdaQueryWrapper<LowAppAuthRecord>()
                .eq(LowAppAuthRecord::getAppRoleId, oldRoleId);
        // Record permissions follow the same rule as form permissions but carry only a form code,
        // so only formCodeMap is consulted.
        List<LowAppAuthRecord> appAuthRecordList = lowAppAuthRecordService.list(authRecordQueryWrapper);
        if (CollectionUtils.isNotEmpty(appAuthRecordList)) {
            List<LowAppAuthRecord> savedRecordList = new ArrayList<>();
            for (LowAppAuthRecord appAuthRecord : appAuthRecordList) {
                appAuthRecord.setAppRoleId(newRoleId);
                appAuthRecord.clearDefaultField();
                String formCode = appAuthRecord.getDesignFormCode();
                if (oConvertUtils.isNotEmpty(formCode)) {
                    String newFormCode = formCodeMap.get(formCode);
                    if (oConvertUtils.isEmpty(newFormCode)) {
                        log.error("app复制，授权角色复制时，LowAppAuthRecord 表单编码:{} 配置没找到", appAuthRecord.getDesignFormCode());
                        continue;
                    }
                    appAuthRecord.setDesignFormCode(newFormCode);
                }
                savedRecordList.add(appAuthRecord);
            }
            lowAppAuthRecordService.saveBatch(savedRecordList);
        }
        //复制操作权限
        LambdaQueryWrapper<LowAppAuthOperation> authOperationQueryWrapper = new LambdaQueryWrapper<LowAppAuthOperation>()
                .eq(LowAppAuthOperation::getAppRoleId, oldRoleId);
        // Operation permissions are moved the same way: a new role id, cleared defaults, and a
        // mapped form code, with rows whose code has no mapping dropped.
        List<LowAppAuthOperation> appAuthOperationList = lowAppAuthOperationService.list(authOperationQueryWrapper);
        if (CollectionUtils.isNotEmpty(appAuthOperationList)) {
            List<LowAppAuthOperation> savedOperationList = new ArrayList<>();
            for (LowAppAuthOperation appAuthOperation : appAuthOperationList) {
                appAuthOperation.setAppRoleId(newRoleId);
                appAuthOperation.clearDefaultField();
                String formCode = appAuthOperation.getDesignFormCode();
                if (oConvertUtils.isNotEmpty(formCode)) {
                    String newFormCode = formCodeMap.get(formCode);
                    if (oConvertUtils.isEmpty(newFormCode)) {
                        log.error("app复制，授权角色复制时，LowAppAuthOperation 表单编码:{} 配置没找到", appAuthOperation.getDesignFormCode());
                        continue;
                    }
                    appAuthOperation.setDesignFormCode(newFormCode);
                }
                savedOperationList.add(appAuthOperation);
            }
            lowAppAuthOperationService.saveBatch(savedOperationList);
        }
        //复制字段权限
        LambdaQueryWrapper<LowAppAuthField> authFieldQueryWrapper = new LambdaQueryWrapper<LowAppAuthField>()
                .eq(LowAppAuthField::getAppRoleId, oldRoleId);
        // Field permissions are moved the same way. This is the last of the four tables that hang
        // off a role id.
        List<LowAppAuthField> appAuthFieldList = lowAppAuthFieldService.list(authFieldQueryWrapper);
        if (CollectionUtils.isNotEmpty(appAuthFieldList)) {
            List<LowAppAuthField> savedFieldList = new ArrayList<>();
            for (LowAppAuthField appAuthField : appAuthFieldList) {
                appAuthField.setAppRoleId(newRoleId);
                appAuthField.clearDefaultField();
                String formCode = appAuthField.getDesignFormCode();
                if (oConvertUtils.isNotEmpty(formCode)) {
                    String newFormCode = formCodeMap.get(formCode);
                    if (oConvertUtils.isEmpty(newFormCode)) {
                        log.error("app复制，授权角色复制时，LowAppAuthField 表单编码:{} 配置没找到", appAuthField.getDesignFormCode());
                        continue;
                    }
                    appAuthField.setDesignFormCode(newFormCode);
                }
                savedFieldList.add(appAuthField);
            }
            lowAppAuthFieldService.saveBatch(savedFieldList);
        }
        // Returns the id save assigned to the role, which the callers compare against the "admin"
        // code to pick the owner's role.
        return authRole.getId();
    }

    /**
     * 复制分组
     * @param menuList 菜单列表
     * @param newAppId 新应用id
     * @return 新旧分组id映射关系
     */
    private Map<String, String> copyGroupMenus(List<LowAppMenu> menuList, String newAppId) {
        // Only "group" menus are inserted here. Each is changed in place, so those list entries
        // now hold the new app id and new ids. The returned old-to-new map lets the form and
        // dashboard passes re-parent their menus.
        Map<String, String> groupIdMap = new HashMap<>();
        for (LowAppMenu menu : menuList) {
            if ("group".equals(menu.getType())) {
                //老id
                String oldId = menu.getId();
                menu.clearDefaultField();
                menu.setAppId(newAppId);
                //复制数据
                lowAppMenuMapper.insert(menu);
                //构建分组id映射关系
                groupIdMap.put(oldId, menu.getId());
            }
        }
        return groupIdMap;
    }

    /**
     * desform/form -> 复制表单
     *
     * @param tenantId    租户id
     * @param menuList    菜单列表
     * @param newAppId    新应用id
     * @param viewIdMap   新旧视图id映射关系
     * @param formIdMap   新旧表单id映射
     * @param formCodeMap 新旧表单编码映射
     * @param groupIdMap  新旧分组id映射关系
     * @param appIdMap    新旧应用id映射关系
     * @param dictCodeMap 新旧dictCode映射关系
     */
    private void copyFormMenus(Integer tenantId,List<LowAppMenu> menuList, String newAppId, Map<String, String> viewIdMap, Map<String, String> formIdMap, Map<String, String> formCodeMap, Map<String, String> groupIdMap, Map<String, String> appIdMap, Map<String,String> dictCodeMap) {
        // Each form menu is copied through desformBaseApi, its menu row is re-inserted under the
        // new app, and the caller's maps are filled as the loop goes.
        for (LowAppMenu menu : menuList) {
            // form类型菜单根据表单ID复制
            boolean idForm = "form".equals(menu.getType());
            // Only "desform" and "form" menus are handled. A "form" menu is copied by form id and
            // ends up with the new id in menuUrl and the new code in desformCode. A "desform" menu
            // keeps a form code in menuUrl.
            if (!"desform".equals(menu.getType()) && !idForm) {
                continue;
            }
            //设置新应用id
            menu.setAppId(newAppId);
            menu.clearDefaultField();
            String originFormCode = menu.getMenuUrl();
            // The request starts from the menu's original url, tagged "app". The new app id, the
            // by-id flag and the tenant (null for a same-tenant copy) are added before the call.
            LowAppCopyMenu lowAppCopyMenu = new LowAppCopyMenu(originFormCode, "app");
            lowAppCopyMenu.setAppId(newAppId);
            // 设置是否根据formId复制表单
            lowAppCopyMenu.setIdForm(idForm);
            // 设置租户ID
            lowAppCopyMenu.setTenantId(tenantId);
            // copyDesignForm returns the old and new code and id of the form. addView receives
            // viewIdMap, which copyAuthRole later reads as old-to-new view ids.
            LowAppCopyMenu desForm = desformBaseApi.copyDesignForm(lowAppCopyMenu);
            desForm.addView(viewIdMap);
            //构建新旧表单编码映射
            formCodeMap.put(desForm.getOldFormCode(), desForm.getNewFormCode());
            //构建新旧表单ID映射
            formIdMap.put(desForm.getOldFormId(), desForm.getNewFormId());
            // 设置新的表单id
            if(idForm){
                // For a form copied by id, menuUrl takes the new id and desformCode the new code.
                // For a desform menu, only menuUrl changes, to the new code.
                menu.setMenuUrl(desForm.getNewFormId());
                menu.setDesformCode(desForm.getNewFormCode());
            }else{
                menu.setMenuUrl(desForm.getNewFormCode());
            }
            //设置新的上级分组id
            String parentId = menu.getParentId();
            // The parent is looked up in groupIdMap. A parent id with no entry there becomes null,
            // because HashMap.get returns null for a missing key.
            if (oConvertUtils.isNotEmpty(parentId)) {
                menu.setParentId(groupIdMap.get(parentId));
            }
            //复制数据
            lowAppMenuMapper.insert(menu);
        }

        //----------------------------------更新表单内容中的表单编码、应用id、字典编码映射 S----------------------------------
        LowAppCopyMenu menus = new LowAppCopyMenu();
        // Runs once, after every form has been copied, so formCodeMap is complete when the stored
        // design JSON is rewritten. The app and dictionary maps may be null when called from copy.
        menus.setFormCodeMapping(formCodeMap);
        menus.setAppIdMapping(appIdMap);
        menus.setDictCodeMapping(dictCodeMap);
        desformBaseApi.updateDesignFormJson(menus);
        //----------------------------------更新表单内容中的表单编码、应用id、字典编码映射 F---------------------------

        // ----------------------------------失效其他租户跳转信息 S----------------------------------
        menus.setTenantId(tenantId);
        // The same request object is reused with the tenant id added, now for
        // batchDisabledOtherTenantLinkRecords. In a same-tenant copy that tenant is null.
        desformBaseApi.batchDisabledOtherTenantLinkRecords(menus);
        // ----------------------------------失效其他租户跳转信息 F----------------------------------
    }

    /**
     * 复制仪表盘菜单
     *
     * @param tenantId   租户id
     * @param menuList   菜单列表
     * @param newAppId   新应用id
     * @param urlMap     Map<old,new>
     * @param groupIdMap 新旧分组id映射关系
     * @return 新旧仪表盘id映射关系
     */
    private Map<String, String> copyDragMenus(Integer tenantId, List<LowAppMenu> menuList, String newAppId, Map<String, String> urlMap, Map<String, String> groupIdMap) {
        // urlMap is the caller's formCodeMap, so each old-to-new dashboard url is added both there
        // and to the returned map. A page for which copyDragPage returns null is skipped and gets
        // no menu row.
        Map<String, String> newUrlMap = new HashMap<>();
        for (LowAppMenu menu : menuList) {
            if ("drag".equals(menu.getType())) {
                //设置新应用id
                menu.setAppId(newAppId);
                menu.clearDefaultField();
                String oldUrl = menu.getMenuUrl();
                String newUrl = dragBaseApi.copyDragPage(oldUrl,tenantId);
                if (newUrl == null) {
                    continue;
                }
                log.info("需要更新的仪表盘数据：" + menu.toString());
                menu.setMenuUrl(newUrl);
                // updateDragAppId receives the menu already holding the new app id and new url,
                // before the menu row itself is inserted.
                lowAppMenuMapper.updateDragAppId(menu);
                log.info("更新仪表盘之后的应用id：" + menu.getAppId());
                urlMap.put(oldUrl, newUrl);
                //设置新的上级分组id
                String parentId = menu.getParentId();
                // Re-parents the dashboard menu with the same groupIdMap lookup as the form menus.
                // A missing parent becomes null.
                if (oConvertUtils.isNotEmpty(parentId)) {
                    menu.setParentId(groupIdMap.get(parentId));
                }
                lowAppMenuMapper.insert(menu);
                newUrlMap.put(oldUrl, newUrl);
            }
        }
        return newUrlMap;
    }

    /**
     * 重置排序（存redis）
     * {
     * ”list“：”[]“
     * ”star“：true or false   true----表示收藏排序  false-----表示全部应用排序
     * }
     */
    @Override
    public void resetAppOrderNum(JSONObject jsonObject,String tenantId) {
        // Stores the list under "sys:user:lowapp:dragappsort:" + tenantId + "_" + userId,
        // replacing the whole value on each call. When star is false, the request list is stored
        // exactly as sent. When star is true, it is first merged into the cached list or rebuilt
        // as bare entries.
        JSONArray jsonArray = jsonObject.getJSONArray("list");
        Boolean star = jsonObject.getBoolean("star");
        String userId = ((LoginUser) SecurityUtils.getSubject().getPrincipal()).getId();
        String key = "sys:user:lowapp:dragappsort:"+tenantId+"_" + userId;
        //收藏排序，从redis中取出所需修改的条目进行修改
        if (star) {
            // The cached value is the JSON string written by an earlier call, parsed below as a
            // list of LowApp.
            Object obj = redisTemplate.opsForValue().get(key);
            if (obj != null) {
                //前台传过来的顺序
                Map<String, Integer> map = new HashMap<>();
                // Builds an id-to-order map from the request. For example,
                // [{id:"a",orderNum:2},{id:"b",orderNum:0}] gives {a=2, b=0}.
                for (int i = 0; i < jsonArray.size(); i++) {
                    //前台传过来待更新的应用id
                    String id = jsonArray.getJSONObject(i).getString("id");
                    //前台传过来待更新的排序号
                    Integer orderNum = jsonArray.getJSONObject(i).getInteger("orderNum");
                    map.put(id, orderNum);
                }
                //缓存中的全部应用排序
                List<LowApp> lowApps = JSONArray.parseArray(obj.toString(), LowApp.class);
                // Only starOrderNum is changed, and only on cached apps whose id is in the
                // request. Cached apps absent from the request keep their numbers, and request ids
                // missing from the cache are dropped from the stored list.
                for (LowApp lowApp : lowApps) {
                    //全部应用排序中所需修改应用id
                    String appId = lowApp.getId();
                    //全部应用排序中满足前台修改的条目中的应用id
                    if (map.containsKey(appId)) {
                        //修改排序号
                        lowApp.setStarOrderNum(map.get(appId));
                    }
                }
                // The merged list is turned back into a JSONArray with fastjson, so the single
                // save at the end writes it.
                jsonArray = JSONArray.parseArray(JSON.toJSONString(lowApps));
            } else {
                //缓存不存在，直接使用前台传入的排序
                for (int i = 0; i < jsonArray.size(); i++) {
                    //待更新的应用id
                    String id = jsonArray.getJSONObject(i).getString("id");
                    //待更新的排序号
                    Integer orderNum = jsonArray.getJSONObject(i).getInteger("orderNum");
                    // With no cache yet, each request element is replaced by a LowApp holding only
                    // the id and starOrderNum, so the stored entries have the same shape as the
                    // merge branch.
                    LowApp lowApp = new LowApp();
                    lowApp.setId(id);
                    lowApp.setStarOrderNum(orderNum);
                    jsonArray.set(i, lowApp);
                }
            }
        }
        //全部更新存redis
        redisTemplate.opsForValue().set(key, jsonArray.toJSONString());
    }


    /**
     * 根据切换后的用户id查询新的所属应用的列表
     *
     * @param entity 应用查询条件
     */
    @Override
    public List<LowAppAndOwnerInfo> getLowAppListWithOwnerInfo(LowAppAndOwnerInfo entity) {
        //1.查看是否设置是否删除条件，没有默认只查询未删除的应用
        entity.initDelFlag();
        //2、根据用户id查询低应用
        List<LowAppAndOwnerInfo> lowAppAndOwnerInfoList = baseMapper.getLowAppListWithOwnerInfo(entity);
        //3.查询所有低代码表单
        if (CollectionUtils.isNotEmpty(lowAppAndOwnerInfoList)) {
            // 获取所有的应用id
            List<String> appIdList = lowAppAndOwnerInfoList.stream().map(l -> l.getId()).collect(Collectors.toList());
            //分组查询所有低代码表单
            List<LowAppMenu> formCounts = lowAppMenuMapper.queryFormCountGroupByApp(appIdList);
            //设置低代码表单数量
            for (LowAppAndOwnerInfo lowApp : lowAppAndOwnerInfoList) {
                // For each app, the first count row whose appId matches sets formCount, and the
                // scan stops there. An app with no count row keeps the value the list query gave
                // it. The cost is apps times count rows.
                for (LowAppMenu formCount : formCounts) {
                    if (lowApp.getId().equals(formCount.getAppId())) {
                        lowApp.setFormCount(formCount.getCount());
                        break;
                    }
                }
            }
        }
        return lowAppAndOwnerInfoList;
    }

    /**
     * 管理员变更应用所属人
     * 1、更新应用的owner_id
     * 2、获取应用id的管理员角色信息
     * 3、判断角色授权用户角色表中是否存在新负责人记录 {应用id、新负责人id、角色type为user}
     * 4、不存在，则新增角色授权用户
     *
     * @param lowApp
     */
    @Override
    public void changeOwner(LowApp lowApp) {
        //变更后的新负责人id
        String newOwnerId = lowApp.getOwnerId();
        //应用id
        String lowAppId = lowApp.getId();

        //查询应用
        LowApp byId = baseMapper.selectById(lowAppId);
        //存在应用，进行变更
        if (byId != null) {
            //变更用户id
            byId.setOwnerId(newOwnerId);
            // The owner is updated whether or not an admin role exists. The role-user link below
            // is added only when a role coded "admin" is found for the app.
            baseMapper.updateById(byId);
            //获取应用的管理员角色
            LambdaQueryWrapper<LowAppAuthRole> queryWrapper = new LambdaQueryWrapper<LowAppAuthRole>()
                    .eq(LowAppAuthRole::getAppId, lowAppId)
                    .eq(LowAppAuthRole::getCode, "admin");
            // MyBatis-Plus getOne expects at most one match, so each app is assumed to have a
            // single "admin" role.
            LowAppAuthRole adminRole = lowAppAuthRoleService.getOne(queryWrapper);
            if (adminRole != null) {
                //授权角色id
                String authRoleId = adminRole.getId();
                //判断授权角色-授权用户表中，变更用户id是否存在
                LambdaQueryWrapper<LowAppAuthRoleUser> queryWrapper1 = new LambdaQueryWrapper<LowAppAuthRoleUser>()
                        .eq(LowAppAuthRoleUser::getAppId, lowAppId)
                        .eq(LowAppAuthRoleUser::getRelationId, newOwnerId)
                        .eq(LowAppAuthRoleUser::getType, AuthRoleUserTypeEnum.USER.getTable())
                        .eq(LowAppAuthRoleUser::getAuthRoleId, authRoleId)
                        .select(LowAppAuthRoleUser::getId);
                // Checks only the id of an existing user link for this app, the new owner and the
                // admin role. Calling again with the same owner therefore adds no duplicate. The
                // previous owner's link is left in place.
                LowAppAuthRoleUser ownerRoleUser = lowAppAuthRoleUserService.getOne(queryWrapper1);
                //查询数据为null 或者 id为null,新建授权用户-角色映射关系
                if(ownerRoleUser == null || ownerRoleUser.getId() == null){
                    LowAppAuthRoleUser roleUser = new LowAppAuthRoleUser(authRoleId, AuthRoleUserTypeEnum.USER.getTable(), newOwnerId, lowAppId);
                    lowAppAuthRoleUserService.save(roleUser);
                }

            }
        }
    }

    /**
     * 回收站：（查询）查询应用回收站列表
     */
    @Override
    public List<LowApp> queryDeleteAppList() {
        // Lists recycle-bin apps through a custom mapper query. Any filtering by delete flag is
        // done by that query.
        return lowAppRecycleMapper.queryDeleteAppList();
    }

    /**
     * 回收站：（彻底删除）删除应用（授权角色、应用菜单、应用本身）
     *
     * @param lowApp
     * @throws Exception
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteLowApp(LowApp lowApp) throws Exception {
        // Runs in one transaction that rolls back on any exception. Permission rows go first
        // because they are found through the app's role ids. Then come the group relations, the
        // menus with their resources, the processes, the app row, and the dictionary items before
        // their dictionaries.
        String lowAppId = lowApp.getId();
        //根据低应用id，查询授权角色id集合
        List<String> authRoleIdList = lowAppRecycleMapper.getAppAuthRoleIdList(lowAppId);
        // Role users and roles are removed after their permission tables, inside the same branch
        // that found role ids.
        if (authRoleIdList != null && authRoleIdList.size() > 0) {
            //根据授权角色id集合，删除表单字段关联信息
            lowAppRecycleMapper.deleteAuthFormField(authRoleIdList);
            //根据授权角色id集合，删除操作关联信息
            lowAppRecycleMapper.deleteAuthOperation(authRoleIdList);
            //根据授权角色id集合，删除记录关联信息
            lowAppRecycleMapper.deleteAuthRecord(authRoleIdList);
            //根据授权角色id集合，删除表单关联信息
            lowAppRecycleMapper.deleteAuthForm(authRoleIdList);
            //删除授权用户
            lowAppRecycleMapper.deleteAppAuthRoleUser(lowAppId);
            //删除授权角色
            lowAppRecycleMapper.deleteAppAuthRole(lowAppId);
        }
        //根据应用id删除分组关联表信息
        LambdaQueryWrapper<LowAppGroupRelation> queryWrapper = new LambdaQueryWrapper<LowAppGroupRelation>()
                .eq(LowAppGroupRelation::getAppId, lowAppId);
        List<LowAppGroupRelation> lowAppGroupRelations= lowAppGroupRelationMapper.selectList(queryWrapper);
        //存在应用分组数据时删除
        if (lowAppGroupRelations != null && lowAppGroupRelations.size() > 0) {
            List<String> groupIdList = lowAppGroupRelations.stream()
                    .map(LowAppGroupRelation::getGroupId) // 提取每个对象的 groupId
                    .collect(Collectors.toList());
            // Deletes with the same wrapper that selected the rows, so only this app's relation
            // rows are removed. The groups themselves stay.
            lowAppGroupRelationMapper.delete(queryWrapper);
        }

        //根据应用id删除应用下所有菜单及其资源
        deleteRecycledMenus(lowAppId);

        //根据应用id删除应用下面所有的流程任务
        bpmBaseExtApi.batchDeleteProcessByAppId(lowAppId);

        //删除应用本身表数据
        lowAppRecycleMapper.deleteApp(lowAppId);
        //删除应用字典项条目
        lowAppRecycleMapper.deleteAppDictItem(lowAppId);
        //删除应用字典
        lowAppRecycleMapper.deleteAppDict(lowAppId);
    }

    /**
     * 回收站：（逻辑删除）删除应用
     *
     * @param lowApp
     * @throws Exception
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteLowAppLogically(LowApp lowApp) throws Exception {
        // The passed entity is written through updateById, so the caller decides which fields,
        // such as the delete flag, change. The app's processes are then closed, whereas
        // deleteLowApp deletes them.
        updateById(lowApp);
        //根据应用id关闭低应用下的流程任务
        bpmBaseExtApi.batchCloseProcessByAppId(lowApp.getId());
    }

    /**
     * 备份应用
     *
     * @param lowAppBackup
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void backupApp(LowAppBackup lowAppBackup) {
        // originAppId is supplied by the caller. If no app has that id, nothing is written and the
        // method just returns.
        String appId = lowAppBackup.getOriginAppId();
        LowApp byId = baseMapper.selectById(appId);
        if (byId != null) {
            LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            //---------------------------------备份应用-----------------------------------------------------
            BeanUtils.copyProperties(byId, lowAppBackup);
            // copyProperties copies same-named properties from the app onto the backup, then the
            // backup fields are filled in. Any id copied here is replaced by newId below.
            lowAppBackup.setBackupBy(user.getRealname());
            lowAppBackup.setBackupTime(new Date());
            // The suffix is "_bak" plus the current time, formatted by the thread-local formatter.
            // Every backup-side id below is derived from an original id and this one suffix.
            SimpleDateFormat simpleDateFormat = DateUtils.yyyymmddhhmmss.get();
            //备份标识后缀
            String suffix = "_bak" + simpleDateFormat.format(new Date());
            //备份应用ID
            String newId = LowAppCopyUtil.getBackupValue(appId, suffix);
            // The suffix is stored as backupKey, so coverByBackup can derive the original ids back
            // with getOriginValue and the same suffix.
            lowAppBackup.setBackupKey(suffix);
            lowAppBackup.setId(newId);
            lowAppBackupMapper.insert(lowAppBackup);

            //---------------------------------备份应用分组-----------------------------------------------------
            //备份应用分组关联关系
            LambdaQueryWrapper<LowAppGroupRelation> relationQueryWrapper = new LambdaQueryWrapper<LowAppGroupRelation>()
                    .eq(LowAppGroupRelation::getAppId, appId);
            List<LowAppGroupRelation> relationList = lowAppGroupRelationMapper.selectList(relationQueryWrapper);
            //存在应用分组
            if (CollectionUtils.isNotEmpty(relationList)) {
                //设置备份应用ID
                for (LowAppGroupRelation lowAppGroupRelation : relationList) {
                    lowAppGroupRelation.setAppId(newId);
                    // The relation id and the group id are both derived with the suffix, and the
                    // app id becomes the backup id. These rows therefore sit beside the originals
                    // without clashing with them.
                    lowAppGroupRelation.setId(LowAppCopyUtil.getBackupValue(lowAppGroupRelation.getId(), suffix));
                    lowAppGroupRelation.setGroupId(LowAppCopyUtil.getBackupValue(lowAppGroupRelation.getGroupId(), suffix));
                    lowAppGroupRelationMapper.insert(lowAppGroupRelation);
                }
            }

            //---------------------------------备份应用菜单-----------------------------------------------------
            //查询应用下所有菜单
            LambdaQueryWrapper<LowAppMenu> queryWrapper = new LambdaQueryWrapper<LowAppMenu>()
                    .eq(LowAppMenu::getAppId, appId);
            // Every menu is re-inserted under derived ids for itself, its parent and its url. The
            // form and dashboard resources it points at are backed up with the same suffix through
            // the external APIs.
            List<LowAppMenu> menuList = lowAppMenuMapper.selectList(queryWrapper);
            if (CollectionUtils.isNotEmpty(menuList)) {
                for (LowAppMenu lowAppMenu : menuList) {
                    lowAppMenu.setAppId(newId);
                    lowAppMenu.setId(LowAppCopyUtil.getBackupValue(lowAppMenu.getId(), suffix));
                    String parentMenuId = lowAppMenu.getParentId();
                    if (oConvertUtils.isNotEmpty(parentMenuId)) {
                        // Only non-empty parent ids are derived. A top-level menu keeps its empty
                        // parent.
                        lowAppMenu.setParentId(LowAppCopyUtil.getBackupValue(parentMenuId, suffix));
                    }

                    String oldFormId = lowAppMenu.getMenuUrl();
                    if (oConvertUtils.isNotEmpty(oldFormId)) {
                        // 更新菜单链接ID
                        lowAppMenu.setMenuUrl(LowAppCopyUtil.getBackupValue(oldFormId, suffix));
                        String type = lowAppMenu.getType();
                        // 备份表单菜单
                        LowAppCopyMenu menu = new LowAppCopyMenu(oldFormId, "backup");
                        menu.setBackupKey(suffix);
                        // 设置是否根据 idForm 复制表单
                        boolean idForm = "form".equals(type);
                        menu.setIdForm(idForm);
                        if ("desform".equals(type) || idForm) {
                            desformBaseApi.copyDesignForm(menu);
                        }
                        // 备份仪表板
                        if ("drag".equals(type)) {
                            // The dashboard page is backed up by its original url and the suffix,
                            // which is the same derivation used for the menu url above.
                            dragBaseApi.backupsPageCrossApp(oldFormId, suffix);
                        }
                    }
                    lowAppMenuMapper.insert(lowAppMenu);
                }
            }
            //---------------------------------备份用户权限-----------------------------------------------------
            //查询所有权限
            LambdaQueryWrapper<LowAppAuthRole> roleQueryWrapper = new LambdaQueryWrapper<LowAppAuthRole>()
                    .eq(LowAppAuthRole::getAppId, appId);
            // Each non-null role is saved by backupAuthRole under a derived id, together with its
            // four permission tables.
            List<LowAppAuthRole> allAuthRole = lowAppAuthRoleService.list(roleQueryWrapper);
            //------------↓↓↓------备份角色
            if (CollectionUtils.isNotEmpty(allAuthRole)) {
                for (LowAppAuthRole authRole : allAuthRole) {
                    if (authRole == null) {
                        continue;
                    }
                    backupAuthRole(authRole, newId, suffix);
                }
            }
            //备份授权用户
            List<LowAppAuthRoleUser> roleUserList = lowAppAuthRoleUserService.queryList(appId);
            if (CollectionUtils.isNotEmpty(roleUserList)) {
                for (LowAppAuthRoleUser roleUser : roleUserList) {
                    if (roleUser == null) {
                        continue;
                    }
                    roleUser.setAuthRoleId(LowAppCopyUtil.getBackupValue(roleUser.getAuthRoleId(), suffix));
                    roleUser.setAppId(newId);
                    roleUser.setId(null);
                }
                lowAppAuthRoleUserService.saveBatch(roleUserList);
            }


            //---------------------------------备份流程-----------------------------------------------------
            signalProcessStartApi.backupAppProcess(appId, suffix);
        }
        // The backup runs in one transaction that rolls back on any exception. The process backup
        // is the last step.
        return;
    }


    /**
     * 备份恢复
     *
     * @param lowAppBackup
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void coverByBackup(LowAppBackup lowAppBackup) {
        // Only the id of the argument is used. The backup row is reloaded, and if it is not found
        // nothing happens.
        String backupId = lowAppBackup.getId();
        lowAppBackup = lowAppBackupMapper.selectById(backupId);
        if (lowAppBackup != null) {
            String originAppId = lowAppBackup.getOriginAppId();
            // The suffix stored at backup time. Every original id below is obtained with
            // getOriginValue and this suffix.
            String suffix = lowAppBackup.getBackupKey();
            //---------------------------------还原应用-----------------------------------------------------
            //根据原应用id查询应用
            LowApp byId = this.getById(originAppId);
            //将低代码应用备份数据，覆盖低代码应用数据
            BeanUtils.copyProperties(lowAppBackup,byId);
            // copyProperties also copies the backup's own id onto the app, so the id is set back
            // to originAppId before the update. The original app row must still exist for getById
            // to find it.
            byId.setId(originAppId);
            this.updateById(byId);

            //---------------------------------恢复应用分组-----------------------------------------------------
            //根据原应用id 删除分组关联关系表数据
            LambdaQueryWrapper<LowAppGroupRelation> relationQueryWrapper = new LambdaQueryWrapper<LowAppGroupRelation>()
                    .eq(LowAppGroupRelation::getAppId, originAppId);
            // Current relations are deleted first so that the re-inserted rows, which carry the
            // original ids again, do not clash.
            lowAppGroupRelationMapper.delete(relationQueryWrapper);
            //查询备份数据 根据备份应用id查找分组关联
            LambdaQueryWrapper<LowAppGroupRelation> queryWrapper = new LambdaQueryWrapper<LowAppGroupRelation>()
                    .eq(LowAppGroupRelation::getAppId, backupId);
            List<LowAppGroupRelation> groupRelationList = lowAppGroupRelationMapper.selectList(queryWrapper);
            //存在应用分组
            if (CollectionUtils.isNotEmpty(groupRelationList)) {
                //设置原应用ID
                for (LowAppGroupRelation lowAppGroupRelation : groupRelationList) {
                    //备份应用id变原应用id
                    lowAppGroupRelation.setAppId(originAppId);
                    //备份关联记录id变回原关联记录id
                    lowAppGroupRelation.setId(LowAppCopyUtil.getOriginValue(lowAppGroupRelation.getId(), suffix));
                    //备份分组id变回原分组id
                    lowAppGroupRelation.setGroupId(LowAppCopyUtil.getOriginValue(lowAppGroupRelation.getGroupId(), suffix));
                    // The backup rows themselves are only read. Each restored row is inserted
                    // under the original app id, so the backup stays intact.
                    lowAppGroupRelationMapper.insert(lowAppGroupRelation);
                }
            }

            //---------------------------------还原应用菜单-----------------------------------------------------
            //删除原应用菜单资源
            deleteMenuResources(originAppId, false);

            //查询应用下所有菜单数据
            LambdaQueryWrapper<LowAppMenu> queryWrapper1 = new LambdaQueryWrapper<LowAppMenu>()
                    .eq(LowAppMenu::getAppId, backupId);
            // Just before this, deleteMenuResources(originAppId, false) removed the current menus
            // and their form and dashboard resources. The backup menus are now re-inserted under
            // the original ids.
            List<LowAppMenu> menuList = lowAppMenuMapper.selectList(queryWrapper1);

            if (CollectionUtils.isNotEmpty(menuList)) {
                for (LowAppMenu lowAppMenu : menuList) {
                    lowAppMenu.setAppId(originAppId);
                    //根据备份id获得原菜单id
                    lowAppMenu.setId(LowAppCopyUtil.getOriginValue(lowAppMenu.getId(), suffix));
                    //根据备份上级菜单id获得原应用上级菜单id
                    lowAppMenu.setParentId(LowAppCopyUtil.getOriginValue(lowAppMenu.getParentId(), suffix));

                    //根据备份表单Key/id，恢复原应用表单Key/id
                    String formUrl = lowAppMenu.getMenuUrl();
                    if (oConvertUtils.isNotEmpty(formUrl)) {
                        // The url taken from the backup is turned back into the original form id,
                        // code or dashboard url, and the menu stores that.
                        String originFormId = LowAppCopyUtil.getOriginValue(formUrl, suffix);
                        // 用original，替换backupId
                        lowAppMenu.setMenuUrl(originFormId);
                        // 还原菜单
                        String type = lowAppMenu.getType();
                        // 还原表单菜单,赋值表单code
                        LowAppCopyMenu menu = new LowAppCopyMenu(originFormId, "cover");
                        menu.setBackupKey(suffix);

                        // 设置是否根据 idForm 复制表单
                        boolean idForm = "form".equals(type);
                        menu.setIdForm(idForm);
                        if ("desform".equals(type) || idForm) {
                            // The request is built from the restored url and given the backup url
                            // as originFormCode, along with the suffix and the by-id flag.
                            menu.setOriginFormCode(formUrl);
                            desformBaseApi.coverDesignForm(menu);
                        }
                        // 还原仪表板
                        if ("drag".equals(type)) {
                            // The dashboard is restored from its backup url and the suffix.
                            dragBaseApi.revertPageCrossApp(formUrl, suffix);
                        }
                    }
                    lowAppMenuMapper.insert(lowAppMenu);
                }
            }
            //---------------------------------恢复用户权限-----------------------------------------------------
            //删除原应用的授权角色
            LambdaQueryWrapper<LowAppAuthRole> roleQueryWrapper1 = new LambdaQueryWrapper<LowAppAuthRole>()
                    .eq(LowAppAuthRole::getAppId, originAppId);
            // The original roles must be removed before revertAuthRole inserts roles under the
            // same original ids.
            lowAppAuthRoleService.remove(roleQueryWrapper1);

            //查询备份里所有权限
            LambdaQueryWrapper<LowAppAuthRole> roleQueryWrapper = new LambdaQueryWrapper<LowAppAuthRole>()
                    .eq(LowAppAuthRole::getAppId, backupId);
            List<LowAppAuthRole> allAuthRole = lowAppAuthRoleService.list(roleQueryWrapper);

            //------------↓↓↓------还原角色
            if (CollectionUtils.isNotEmpty(allAuthRole)) {
                for (LowAppAuthRole authRole : allAuthRole) {
                    //如果authRole为空，不再遍历执行后面代码
                    if (authRole == null) {
                        continue;
                    }
                    // Each backup role is saved back under its original id, and its permission
                    // rows are rebuilt from the backup's rows.
                    revertAuthRole(suffix, originAppId, authRole);
                }
            }

            //删除原应用授权用户
            LambdaQueryWrapper<LowAppAuthRoleUser> roleUserQueryWrapper1 = new LambdaQueryWrapper<LowAppAuthRoleUser>()
                    .eq(LowAppAuthRoleUser::getAppId, originAppId);
            // The current role users are cleared after the roles are restored. The backup users
            // are then re-inserted with the original role ids and fresh ids.
            lowAppAuthRoleUserService.remove(roleUserQueryWrapper1);

            //查询备份授权用户
            List<LowAppAuthRoleUser> roleUserList = lowAppAuthRoleUserService.queryList(backupId);
            if (CollectionUtils.isNotEmpty(roleUserList)) {
                for (LowAppAuthRoleUser roleUser : roleUserList) {
                    if (roleUser == null) {
                        continue;
                    }
                    //根据备份角色id 恢复原角色id
                    roleUser.setAuthRoleId(LowAppCopyUtil.getOriginValue(roleUser.getAuthRoleId(), suffix));
                    //根据备份应用ID 恢复原应用id
                    roleUser.setAppId(originAppId);
                    //清空备份授权用户id
                    roleUser.setId(null);
                }
                // The processes are restored last, through coverAppProcess with the backup id and
                // the suffix, after all local rows are back.
                lowAppAuthRoleUserService.saveBatch(roleUserList);
            }

            //---------------------------------还原流程-----------------------------------------------------
            signalProcessStartApi.coverAppProcess(backupId, suffix);
        }
    }

    /**
     * 备份授权角色
     *
     * @param authRole 角色
     * @param newAppId 新应用id
     * @param suffix   后缀
     */
    private void backupAuthRole(LowAppAuthRole authRole, String newAppId, String suffix) {
        //原角色id
        String oldRoleId = authRole.getId();
        // The old role id is captured before the id is replaced, because the permission rows are
        // still found through it.
        authRole.setAppId(newAppId);
        authRole.clearDefaultField();
        // The id is set after clearDefaultField, so save keeps this derived id. revertAuthRole
        // depends on that to compute the original role id.
        authRole.setId(LowAppCopyUtil.getBackupValue(oldRoleId, suffix));
        lowAppAuthRoleService.save(authRole);
        //备份角色id
        String newRoleId = authRole.getId();
        //备份表单权限
        LambdaQueryWrapper<LowAppAuthForm> authFormQueryWrapper = new LambdaQueryWrapper<LowAppAuthForm>()
                .eq(LowAppAuthForm::getAppRoleId, oldRoleId);
        // Unlike copyAuthRole, no row is dropped. Every permission row is saved under the backup
        // role with its form code and view id derived through the suffix.
        List<LowAppAuthForm> appAuthFormList = lowAppAuthFormService.list(authFormQueryWrapper);
        if (CollectionUtils.isNotEmpty(appAuthFormList)) {
            for (LowAppAuthForm appAuthForm : appAuthFormList) {
                appAuthForm.setAppRoleId(newRoleId);
                appAuthForm.clearDefaultField();
                appAuthForm.setDesignFormCode(LowAppCopyUtil.getBackupValue(appAuthForm.getDesignFormCode(), suffix));
                appAuthForm.setViewId(LowAppCopyUtil.getBackupValue(appAuthForm.getViewId(), suffix));
            }
            lowAppAuthFormService.saveBatch(appAuthFormList);
        }
        //备份记录权限
        LambdaQueryWrapper<LowAppAuthRecord> authRecordQueryWrapper = new LambdaQueryWrapper<LowAppAuthRecord>()
                .eq(LowAppAuthRecord::getAppRoleId, oldRoleId);
        // Record permissions are backed up the same way, with only the form code derived.
        List<LowAppAuthRecord> appAuthRecordList = lowAppAuthRecordService.list(authRecordQueryWrapper);
        if (CollectionUtils.isNotEmpty(appAuthRecordList)) {
            for (LowAppAuthRecord appAuthRecord : appAuthRecordList) {
                appAuthRecord.setAppRoleId(newRoleId);
                appAuthRecord.clearDefaultField();
                appAuthRecord.setDesignFormCode(LowAppCopyUtil.getBackupValue(appAuthRecord.getDesignFormCode(), suffix));
            }
            lowAppAuthRecordService.saveBatch(appAuthRecordList);
        }
        //备份操作权限
        LambdaQueryWrapper<LowAppAuthOperation> authOperationQueryWrapper = new LambdaQueryWrapper<LowAppAuthOperation>()
                .eq(LowAppAuthOperation::getAppRoleId, oldRoleId);
        // Operation permissions are backed up the same way, with only the form code derived.
        List<LowAppAuthOperation> appAuthOperationList = lowAppAuthOperationService.list(authOperationQueryWrapper);
        if (CollectionUtils.isNotEmpty(appAuthOperationList)) {
            for (LowAppAuthOperation appAuthOperation : appAuthOperationList) {
                appAuthOperation.setAppRoleId(newRoleId);
                appAuthOperation.clearDefaultField();
                appAuthOperation.setDesignFormCode(LowAppCopyUtil.getBackupValue(appAuthOperation.getDesignFormCode(), suffix));
            }
            lowAppAuthOperationService.saveBatch(appAuthOperationList);
        }
        //备份字段权限
        LambdaQueryWrapper<LowAppAuthField> authFieldQueryWrapper = new LambdaQueryWrapper<LowAppAuthField>()
                .eq(LowAppAuthField::getAppRoleId, oldRoleId);
        // Field permissions are backed up the same way. With this, all four permission tables of
        // the role are covered.
        List<LowAppAuthField> appAuthFieldList = lowAppAuthFieldService.list(authFieldQueryWrapper);
        if (CollectionUtils.isNotEmpty(appAuthFieldList)) {
            for (LowAppAuthField appAuthField : appAuthFieldList) {
                appAuthField.setAppRoleId(newRoleId);
                appAuthField.clearDefaultField();
                appAuthField.setDesignFormCode(LowAppCopyUtil.getBackupValue(appAuthField.getDesignFormCode(), suffix));
            }
            lowAppAuthFieldService.saveBatch(appAuthFieldList);
        }
    }

    /**
     * 还原授权角色
     *
     * @param suffix    后缀
     * @param newAppId  还原后的应用id
     * @param authRole  角色
     */
    private void revertAuthRole(String suffix, String newAppId, LowAppAuthRole authRole) {
        //备份角色id
        String oldRoleId = authRole.getId();
        //原角色id
        String originRoleId = LowAppCopyUtil.getOriginValue(oldRoleId, suffix);
        authRole.setAppId(newAppId);
        authRole.setId(originRoleId);
        // The role is inserted under the original id. This requires the caller to have removed the
        // original roles first, as coverByBackup does.
        lowAppAuthRoleService.save(authRole);

        //还原表单权限，1.先删除--再新增
        LambdaQueryWrapper<LowAppAuthForm> authFormQueryWrapper1 = new LambdaQueryWrapper<LowAppAuthForm>()
                .eq(LowAppAuthForm::getAppRoleId, originRoleId);
        // Any permission rows already under the original role id are deleted before the backup
        // rows are copied in, so a restore does not accumulate duplicates.
        lowAppAuthFormService.remove(authFormQueryWrapper1);
        //还原表单权限，2.查询备份数据--恢复原数据
        LambdaQueryWrapper<LowAppAuthForm> authFormQueryWrapper2 = new LambdaQueryWrapper<LowAppAuthForm>()
                .eq(LowAppAuthForm::getAppRoleId, oldRoleId);
        // The backup rows are found by the backup role id. Each is mapped back and inserted with a
        // null id so a fresh one is generated.
        List<LowAppAuthForm> appAuthFormList = lowAppAuthFormService.list(authFormQueryWrapper2);
        if (CollectionUtils.isNotEmpty(appAuthFormList)) {
            for (LowAppAuthForm appAuthForm : appAuthFormList) {
                appAuthForm.setAppRoleId(originRoleId);
                appAuthForm.setDesignFormCode(LowAppCopyUtil.getOriginValue(appAuthForm.getDesignFormCode(), suffix));
                appAuthForm.setViewId(LowAppCopyUtil.getOriginValue(appAuthForm.getViewId(), suffix));
                appAuthForm.setId(null);
            }
            lowAppAuthFormService.saveBatch(appAuthFormList);
        }
        //还原记录权限，1.先删除--再新增
        LambdaQueryWrapper<LowAppAuthRecord> authRecordQueryWrapper1 = new LambdaQueryWrapper<LowAppAuthRecord>()
                .eq(LowAppAuthRecord::getAppRoleId, originRoleId);
        // Record permissions are restored with the same delete-then-insert steps, mapping back
        // only the form code.
        lowAppAuthRecordService.remove(authRecordQueryWrapper1);
        //还原记录权限，2.查询备份数据--恢复原数据
        LambdaQueryWrapper<LowAppAuthRecord> authRecordQueryWrapper2 = new LambdaQueryWrapper<LowAppAuthRecord>()
                .eq(LowAppAuthRecord::getAppRoleId, oldRoleId);
        List<LowAppAuthRecord> appAuthRecordList = lowAppAuthRecordService.list(authRecordQueryWrapper2);
        if (CollectionUtils.isNotEmpty(appAuthRecordList)) {
            for (LowAppAuthRecord appAuthRecord : appAuthRecordList) {
                appAuthRecord.setAppRoleId(originRoleId);
                appAuthRecord.setDesignFormCode(LowAppCopyUtil.getOriginValue(appAuthRecord.getDesignFormCode(), suffix));
                appAuthRecord.setId(null);
            }
            lowAppAuthRecordService.saveBatch(appAuthRecordList);
        }
        //还原操作权限，1.先删除--再新增
        LambdaQueryWrapper<LowAppAuthOperation> authOperationQueryWrapper1 = new LambdaQueryWrapper<LowAppAuthOperation>()
                .eq(LowAppAuthOperation::getAppRoleId, originRoleId);
        // Operation permissions are restored with the same delete-then-insert steps.
        lowAppAuthOperationService.remove(authOperationQueryWrapper1);
        //还原操作权限，2.查询备份数据--恢复原数据
        LambdaQueryWrapper<LowAppAuthOperation> authOperationQueryWrapper2 = new LambdaQueryWrapper<LowAppAuthOperation>()
                .eq(LowAppAuthOperation::getAppRoleId, oldRoleId);
        List<LowAppAuthOperation> appAuthOperationList = lowAppAuthOperationService.list(authOperationQueryWrapper2);
        if (CollectionUtils.isNotEmpty(appAuthOperationList)) {
            for (LowAppAuthOperation appAuthOperation : appAuthOperationList) {
                appAuthOperation.setAppRoleId(originRoleId);
                appAuthOperation.setDesignFormCode(LowAppCopyUtil.getOriginValue(appAuthOperation.getDesignFormCode(), suffix));
                appAuthOperation.setId(null);
            }
            lowAppAuthOperationService.saveBatch(appAuthOperationList);
        }
        //还原字段权限，1.先删除--再新增
        LambdaQueryWrapper<LowAppAuthField> authFieldQueryWrapper1 = new LambdaQueryWrapper<LowAppAuthField>()
                .eq(LowAppAuthField::getAppRoleId, originRoleId);
        // Field permissions are restored with the same delete-then-insert steps, the last of the
        // four tables.
        lowAppAuthFieldService.remove(authFieldQueryWrapper1);
        //还原字段权限，2.查询备份数据--恢复原数据
        LambdaQueryWrapper<LowAppAuthField> authFieldQueryWrapper2 = new LambdaQueryWrapper<LowAppAuthField>()
                .eq(LowAppAuthField::getAppRoleId, oldRoleId);
        List<LowAppAuthField> appAuthFieldList = lowAppAuthFieldService.list(authFieldQueryWrapper2);
        if (CollectionUtils.isNotEmpty(appAuthFieldList)) {
            for (LowAppAuthField appAuthField : appAuthFieldList) {
                appAuthField.setAppRoleId(originRoleId);
                appAuthField.setDesignFormCode(LowAppCopyUtil.getOriginValue(appAuthField.getDesignFormCode(), suffix));
                appAuthField.setId(null);
            }
            lowAppAuthFieldService.saveBatch(appAuthFieldList);
        }
    }


    /**
     * 删除回收站应用的菜单资源
     *
     * @param appId 应用id
     */
    private void deleteRecycledMenus(String appId) {
        // Menus are read through the recycle mapper. Each menu's resource is deleted first, and
        // all menu rows of the app are deleted at the end, but only when at least one menu was
        // found.
        List<LowAppMenu> menuList = lowAppRecycleMapper.queryAppMenus(appId);
        if (menuList != null && menuList.size() > 0) {
            for (LowAppMenu menu : menuList) {
                if (menu == null) {
                    continue;
                }
                String type = menu.getType();
                // A "desform" menu is deleted by the form code in menuUrl, and a "form" menu by
                // desformCode. This follows how copyFormMenus stores the two types.
                if ("desform".equals(type)) {
                    desformBaseApi.deleteDesignForm(menu.getMenuUrl());
                } else if ("form".equals(type)) {
                    desformBaseApi.deleteDesignForm(menu.getDesformCode());
                } else if ("drag".equals(type)) {
                    // Dashboard deletion errors are logged and swallowed so the remaining menus
                    // are still processed. Form deletion errors are not caught, so they propagate
                    // out of deleteLowApp.
                    try {
                        dragBaseApi.deleteDragPage(menu.getMenuUrl());
                    } catch (Exception e) {
                        log.error(e.getMessage());
                    }
                }
            }
            // 删除应用菜单
            lowAppRecycleMapper.deleteAppMenus(appId);
        }
    }

    /**
     * 根据应用id查询应用详情
     */
    @Override
    public LowApp getByIdForShare(String id) {
        // Loads an app through a custom mapper query, separate from the usual getById.
        return baseMapper.getByIdForShare(id);
    }

    /**
     * 删除备份
     *
     * @param appId 应用ID
     */
    @Override
    public void deleteBackup(String appId) {
        // appId here is the backup id. All backup rows use it as their app id, so the same id keys
        // every delete below. If no backup row exists, nothing is deleted.
        LowAppBackup byId = lowAppBackupMapper.selectById(appId);
        if (byId == null) {
            return;
        }
        //删除应用分组关联数据
        LambdaQueryWrapper<LowAppGroupRelation> relationQueryWrapper = new LambdaQueryWrapper<LowAppGroupRelation>()
                .eq(LowAppGroupRelation::getAppId, appId);
        // Deleting the relation rows only removes the backup's group links. The original app's
        // relations use a different app id and are untouched.
        lowAppGroupRelationMapper.delete(relationQueryWrapper);
        // 删除应用菜单资源
        deleteMenuResources(appId, true);
        //删除授权角色
        LambdaQueryWrapper<LowAppAuthRole> roleQueryWrapper = new LambdaQueryWrapper<LowAppAuthRole>()
                .eq(LowAppAuthRole::getAppId, appId);
        // For each backup role, its four permission tables are deleted by role id before the role
        // row itself.
        List<LowAppAuthRole> allAuthRole = lowAppAuthRoleService.list(roleQueryWrapper);
        if (CollectionUtils.isNotEmpty(allAuthRole)) {
            for (LowAppAuthRole authRole : allAuthRole) {
                if (authRole == null) {
                    continue;
                }

                // 删除授权角色对应的表单权限
                String roleId = authRole.getId();
                LambdaQueryWrapper<LowAppAuthForm> queryWrapper = new LambdaQueryWrapper<LowAppAuthForm>()
                        .eq(LowAppAuthForm::getAppRoleId, roleId);
                lowAppAuthFormService.remove(queryWrapper);

                // 删除授权角色对应的数据权限
                LambdaQueryWrapper<LowAppAuthRecord> queryWrapper1 = new LambdaQueryWrapper<LowAppAuthRecord>()
                        .eq(LowAppAuthRecord::getAppRoleId, roleId);
                lowAppAuthRecordService.remove(queryWrapper1);

                // 删除授权角色对应的操作权限
                LambdaQueryWrapper<LowAppAuthOperation> queryWrapper2 = new LambdaQueryWrapper<LowAppAuthOperation>()
                        .eq(LowAppAuthOperation::getAppRoleId, roleId);
                lowAppAuthOperationService.remove(queryWrapper2);

                // 删除授权角色对应的字段权限
                LambdaQueryWrapper<LowAppAuthField> queryWrapper3 = new LambdaQueryWrapper<LowAppAuthField>()
                        .eq(LowAppAuthField::getAppRoleId, roleId);
                lowAppAuthFieldService.remove(queryWrapper3);

                // 删除授权角色
                lowAppAuthRoleService.removeById(roleId);
            }
        }
        //删除授权用户
        LambdaQueryWrapper<LowAppAuthRoleUser> queryWrapper5 = new LambdaQueryWrapper<LowAppAuthRoleUser>()
                .eq(LowAppAuthRoleUser::getAppId, appId);
        // After the role users, the backed-up processes are deleted, and the backup row goes last.
        lowAppAuthRoleUserService.remove(queryWrapper5);

        //删除流程资源数据
        signalProcessStartApi.deleteAppProcess(appId);
        //最后删除应用备份信息
        lowAppBackupMapper.deleteById(appId);
    }

    //删除菜单及表单、仪表盘资源
    private void deleteMenuResources(String appId, boolean forAppCopy) {
        // Used by coverByBackup (flag false, current app) and deleteBackup (flag true, backup
        // app). Each menu's form or dashboard is deleted before the menu row itself.
        LambdaQueryWrapper<LowAppMenu> menuQueryWrapper = new LambdaQueryWrapper<LowAppMenu>()
                .eq(LowAppMenu::getAppId, appId);
        List<LowAppMenu> covertMenuList = lowAppMenuMapper.selectList(menuQueryWrapper);
        if (CollectionUtils.isNotEmpty(covertMenuList)) {
            for (LowAppMenu menu : covertMenuList) {
                String menuId = menu.getId();
                String type = menu.getType();
                // ①删除表单
                boolean idForm = "form".equals(type);
                // For both "desform" and "form" menus, menuUrl is passed along with the caller's
                // flag.
                if ("desform".equals(type) || idForm) {
                    desformBaseApi.deleteDesignFormForAppCopy(menu.getMenuUrl(),forAppCopy);
                }
                // ②删除仪表盘
                else if ("drag".equals(type)) {
                    // Unlike deleteRecycledMenus, a dashboard deletion error here is not caught
                    // and ends the loop.
                    dragBaseApi.deleteDragPage(menu.getMenuUrl());
                }
                // ③删除菜单
                lowAppMenuMapper.deleteAppMenuById(menuId);
            }
        }
    }

    /**
     * 根据低应用id获得租户id
     *
     * @param appId 低应用id
     * @param token 用户token
     * @param type 请求类型
     */
    @Override
    public String getTenantIdByLowId(String appId, String token, String type) {
        // 根据 token 获取用户名
        String username = JwtUtil.getUsername(token);
        // The empty string is returned for every refusal: no username in the token, unknown user,
        // no role in the app, or a workflow request from a non-admin.
        if (oConvertUtils.isEmpty(username)) {
            return "";
        }

        // 根据用户名查询用户信息
        LoginUser loginUser = sysBaseAPI.getUserByName(username);
        if (null == loginUser) {
            return "";
        }

        String userId = loginUser.getId();
        // The user needs at least one role in the app to get the tenant id.
        List<LowAppAuthRole> roleList = lowAppAuthRoleService.getUserRoleList(userId, appId);
        // 如果角色列表为空，直接返回空字符串，表示没有租户 ID
        if(CollectionUtil.isEmpty(roleList)) {
            return "";
        }

        // 如果请求类型是工作流,且当前用户不是管理员，返回空字符串
        if("workflow".equals(type)) {
            // 判断是否拥有管理员角色
            boolean hasAdminRole = roleList.stream()
                    .anyMatch(role -> oConvertUtils.isNotEmpty(role.getCode()) && "admin".equals(role.getCode()));
            // For type "workflow", one of the user's roles must have the code "admin". Other types
            // only need some role.
            if (!hasAdminRole) {
                return "";
            }
        }

        // 获取租户 ID
        return oConvertUtils.getString(baseMapper.getTenantIdByLowId(appId));
    }

}
