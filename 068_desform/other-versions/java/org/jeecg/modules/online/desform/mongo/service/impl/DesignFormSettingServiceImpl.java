/*
 * Stores per-form feature settings, one per form code and DesformSettingCode, and decides which
 * features a user may use. Listing fills in every setting code that has no stored record with an
 * in-memory default: enabled, default user and view auth, and no views. Single and batch saves
 * reuse the stored _id for the same form and code, so a resave without an _id overwrites the
 * record instead of adding a second one. queryAllowFuncByCode filters the defaulted list by
 * enabled state, an app-admin check and the view restriction.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.lowapp.api.ILowAppBaseApi;
import org.jeecg.common.lowapp.model.LowAppFormAuthRecordModel;
import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformSettingDao;
import org.jeecg.modules.online.desform.mongo.constant.DesformAuthDefaults;
import org.jeecg.modules.online.desform.mongo.constant.DesformSettingCode;
import org.jeecg.modules.online.desform.mongo.model.DesformSetting;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormSettingService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service("designFormSettingServiceImpl")
@Slf4j
public class DesignFormSettingServiceImpl implements IDesignFormSettingService {

    @Autowired
    IDesformSettingDao settingDao;

    @Lazy
    @Autowired
    IOnlineBaseExtApi onlineBaseExtApi;

    @Autowired
    @Lazy
    ILowAppBaseApi lowAppBaseApi;

    @Override
    public List<DesformSetting> listByDesformCode(String desformCode) {
        return settingDao.selectList(desformCode);
    }

    @Override
    public List<DesformSetting> listWithDefault(String desformCode) {
        // Defaults are appended only to the returned list and never saved, so they have no _id.
        List<DesformSetting> settingList = this.listByDesformCode(desformCode);

        // 补充缺失的配置项
        for (DesformSettingCode code : DesformSettingCode.values()) {
            // Matching is by enum equality, so a code stored twice stays twice, and only codes
            // with no stored setting get a default.
            boolean isExists = settingList.stream()
                    .anyMatch(s -> code.equals(s.getCode()));
            if (!isExists) {
                settingList.add(this.buildDefaultSetting(code, desformCode));
            }
        }

        return settingList;
    }

    /**
     * 构建默认配置项数据
     *
     * @param code        配置项类型枚举
     * @param desformCode 表单标识
     *
     * @return 全局配置数据
     */
    private DesformSetting buildDefaultSetting(DesformSettingCode code, String desformCode) {
        // No _id is set here; applyDefaults generates one when such a setting is saved.
        DesformSetting setting = new DesformSetting();
        setting.setCode(code);
        setting.setDesformCode(desformCode);
        setting.setEnabled(true);
        setting.setUserAuth(DesformAuthDefaults.DEFAULT_USER_AUTH);
        setting.setViewAuth(DesformAuthDefaults.DEFAULT_VIEW_AUTH);
        // A new list per setting keeps later changes to one default's viewIds from reaching
        // another.
        setting.setViewIds(new ArrayList<>());
        setting.setCreateTime(new Date());
        return setting;
    }

    /**
     * 应用默认值
     *
     * @param settingData 配置数据
     *
     * @return 填充默认值后的配置数据
     */
    private DesformSetting applyDefaults(DesformSetting settingData) {
        // An empty _id marks a new record, which gets a generated id; an existing one only gets
        // updateTime stamped.
        if (oConvertUtils.isEmpty(settingData.get_id())) {
            settingData.set_id(IdWorker.getIdStr());
        } else {
            settingData.setUpdateTime(new Date());
        }

        // 构建默认值，缺失的字段用默认值填充
        DesformSetting def = this.buildDefaultSetting(settingData.getCode(), settingData.getDesformCode());
        // Only null fields are filled, so a stored enabled=false or an empty viewIds list is kept.
        if (settingData.getEnabled() == null) {
            settingData.setEnabled(def.getEnabled());
        }
        if (settingData.getUserAuth() == null) {
            settingData.setUserAuth(def.getUserAuth());
        }
        if (settingData.getViewAuth() == null) {
            settingData.setViewAuth(def.getViewAuth());
        }
        if (settingData.getViewIds() == null) {
            settingData.setViewIds(def.getViewIds());
        }

        return settingData;
    }

    @Override
    public DesformSetting saveOrUpdate(DesformSetting settingData) {
        // Both keys are checked first because the _id lookup below matches on form code and
        // setting code.
        if (null == settingData.getCode()) {
            throw new JeecgBootException("code不能为空");
        }
        if (oConvertUtils.isEmpty(settingData.getDesformCode())) {
            throw new JeecgBootException("desformCode不能为空");
        }

        // 沿用数据库中对应 desformCode::settingCode 的 _id，防止新增时产生重复数据
        if (oConvertUtils.isEmpty(settingData.get_id())) {
            // Reads all settings of the form and takes the first with the same code and a non-null
            // _id; with no match, applyDefaults generates a new id.
            settingDao.selectList(settingData.getDesformCode()).stream()
                    .filter(e -> e.get_id() != null && settingData.getCode().equals(e.getCode()))
                    .findFirst()
                    .ifPresent(e -> settingData.set_id(e.get_id()));
        }

        // applyDefaults changes settingData in place, so the returned object carries its _id.
        settingDao.save(this.applyDefaults(settingData));
        return settingData;
    }

    @Override
    public List<DesformSetting> saveBatch(List<DesformSetting> settingList) {
        List<DesformSetting> saveList = new ArrayList<>(settingList.size());

        // 预查询：一次性查出所有相关 desformCode 下已有配置的 _id
        Map<String, String> existingIdMap = settingList.stream()
                .map(DesformSetting::getDesformCode)
                .filter(c -> !oConvertUtils.isEmpty(c))
                .distinct()
                .flatMap(desformCode -> settingDao.selectList(desformCode).stream())
                .filter(e -> e.get_id() != null && e.getCode() != null)
                .collect(Collectors.toMap(
                        e -> e.getDesformCode() + "::" + e.getCode().name(),
                        DesformSetting::get_id,
                        (existing, duplicate) -> existing
                ));

        // An invalid item throws before saveAll, so nothing in the batch is saved, though earlier
        // items already carry reused _id values.
        for (DesformSetting settingData : settingList) {
            if (null == settingData.getCode()) {
                throw new JeecgBootException("code不能为空");
            }
            if (oConvertUtils.isEmpty(settingData.getDesformCode())) {
                throw new JeecgBootException("desformCode不能为空");
            }
            // 沿用数据库中对应 desformCode::settingCode 的 _id，防止新增时产生重复数据
            if (oConvertUtils.isEmpty(settingData.get_id())) {
                // Two items with the same form and code and no _id both take the same stored id;
                // if none is stored, each gets its own generated id.
                String lookupKey = settingData.getDesformCode() + "::" + settingData.getCode().name();
                String existingId = existingIdMap.get(lookupKey);
                if (existingId != null) {
                    settingData.set_id(existingId);
                }
            }
            saveList.add(this.applyDefaults(settingData));
        }

        settingDao.saveAll(saveList);
        return saveList;
    }

    @Override
    public boolean removeByDesformCode(String desformCode) {
        // Deletes exactly the stored settings (defaults are not stored) and returns true whether
        // or not any existed.
        List<DesformSetting> settingList = this.listByDesformCode(desformCode);
        settingDao.deleteAll(settingList);
        return true;
    }

    @Override
    public List<String> queryAllowFuncByCode(String desformCode, String viewId, String userId, String appId) {
        // Defaults are included, so a code with no stored setting counts as enabled under the
        // default auths.
        List<DesformSetting> settingList = this.listWithDefault(desformCode);
        List<String> allowFunc = new ArrayList<>();
        for (DesformSetting setting : settingList) {
            if (!setting.getEnabled()) {
                // 禁用 功能不允许使用
                continue;
            }
            if (DesformAuthDefaults.USER_AUTH_APP_ADMIN.equals(setting.getUserAuth())) {
                // 应用管理员 才能访问
                boolean isAppAdmin = false;
                // Called once per app-admin setting; a null auth record counts as not admin.
                LowAppFormAuthRecordModel authRecordModel = lowAppBaseApi.getLowAppReadAuth(userId, appId, desformCode, null);
                if (authRecordModel != null) {
                    isAppAdmin = authRecordModel.isHasAdmin();
                }
                if (!isAppAdmin) {
                    continue;
                }
            }
            // A restricted setting passes only when its viewIds list contains the given viewId.
            if (DesformAuthDefaults.VIEW_AUTH_SPECIFIED.equals(setting.getViewAuth()) &&
                !setting.getViewIds().contains(viewId)) {
                // 在指定视图下 不允许使用
                continue;
            }
            // The result holds enum constant names, not ids.
            allowFunc.add(setting.getCode().name());
        }
        return allowFunc;
    }

}
