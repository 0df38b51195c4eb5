/*
 * Stores, reads and applies per-form list action settings, each a DesformSetting document keyed by
 * form code and ListAction, through a Spring Data repository. listByDesformCode is the base query.
 * listWithDefault adds unsaved defaults for codes with no stored row. saveOrUpdate and saveBatch
 * check the required keys and then pass each entry through fullDefaultValue, which reuses the
 * stored id of the same form and code before generating one. queryAllowFuncByCode walks the
 * defaulted list and keeps the actions the given user and view may use, asking lowAppBaseApi about
 * admin rights.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.lowapp.api.ILowAppBaseApi;
import org.jeecg.common.lowapp.model.LowAppFormAuthRecordModel;
import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.mongo.code.ListAction;
import org.jeecg.modules.online.desform.mongo.constant.DesformSettingConst;
import org.jeecg.modules.online.desform.mongo.dao.DesignFormSettingDao;
import org.jeecg.modules.online.desform.mongo.model.DesformSetting;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormSettingService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.stereotype.Service;

@Service("designFormSettingServiceImpl")
public class DesignFormSettingServiceImpl implements IDesignFormSettingService {

    private static final Logger log = LoggerFactory.getLogger(DesignFormSettingServiceImpl.class);

    @Autowired
    private DesignFormSettingDao settingDao;

    /**
     * Both APIs are injected lazily, so Spring supplies a proxy that resolves the real bean on
     * first call rather than at startup.
     */
    @Lazy
    @Autowired
    IOnlineBaseExtApi onlineBaseExtApi;
    @Autowired
    @Lazy
    ILowAppBaseApi lowAppBaseApi;

    @Override
    public List<DesformSetting> listByDesformCode(String desformCode) {
        // The probe only has desformCode set, and ExampleMatcher.matching() ignores null
        // properties by default, so the query returns the settings stored for that one form code.
        DesformSetting queryEntity = new DesformSetting();
        queryEntity.setDesformCode(desformCode);
        ExampleMatcher matcher = ExampleMatcher.matching();
        Example<DesformSetting> example = Example.of(queryEntity, matcher);
        return settingDao.findAll(example);
    }

    @Override
    public List<DesformSetting> listWithDefault(String desformCode) {
        List<DesformSetting> settingList = listByDesformCode(desformCode);
        for (ListAction code : ListAction.values()) {
            // Each ListAction with no stored row gets an unsaved default appended, so
            // callers always see one entry per code. Stored rows always win over defaults.
            boolean isExists = settingList.stream().anyMatch((i)-> code.equals(i.getCode()));
            if(!isExists){
                settingList.add(createSetting(code, desformCode));
            }
        }
        return settingList;
    }

    /**
     * Builds an unsaved default: enabled, open to all users and all views, with an empty view id
     * list. listWithDefault and fullDefaultValue both use it, so shown defaults and saved defaults
     * agree.
     */
    private DesformSetting createSetting(ListAction code, String desformCode){
        DesformSetting setting = new DesformSetting();
        setting.setCode(code);
        setting.setDesformCode(desformCode);
        setting.setEnabled(true);
        setting.setUserAuth(DesformSettingConst.USER_AUTH_ALL);
        setting.setViewAuth(DesformSettingConst.VIEW_AUTH_ALL);
        setting.setViewIds(new ArrayList<>());
        return setting;
    }

    /**
     * 保存和更新的时候rest接口的默认值
     * @param settingData
     * @return
     */
    private DesformSetting fullDefaultValue(DesformSetting settingData){
        // A generated id makes save insert a new document. An existing id makes it overwrite the
        // stored one. Without an id, the stored row of the same form and code keeps its id, so no
        // second row is inserted.
        if(oConvertUtils.isEmpty(settingData.get_id())){
            listByDesformCode(settingData.getDesformCode()).stream()
                    .filter(e -> e.get_id() != null && settingData.getCode().equals(e.getCode()))
                    .findFirst().ifPresent(e -> settingData.set_id(e.get_id()));
        }
        if(oConvertUtils.isEmpty(settingData.get_id())){
            settingData.set_id(IdWorker.getIdStr());
        }
        // Only null fields are filled from the default, so an explicit false for enabled or an
        // empty viewIds list from the caller is kept.
        DesformSetting def = createSetting(settingData.getCode(), settingData.getDesformCode());
        if(settingData.getEnabled()==null){
            settingData.setEnabled(def.getEnabled());
        }
        if(settingData.getUserAuth()==null){
            settingData.setUserAuth(def.getUserAuth());
        }
        if(settingData.getViewAuth()==null){
            settingData.setViewAuth(def.getViewAuth());
        }
        if(settingData.getViewIds()==null){
            settingData.setViewIds(def.getViewIds());
        }

        return settingData;
    }

    @Override
    public DesformSetting saveOrUpdate(DesformSetting settingData) {
        // Both keys must be present before fullDefaultValue runs, because its id lookup calls
        // getCode().equals and queries by desformCode.
        if(settingData.getCode() == null){
            throw new JeecgBootException("code不能为空");
        }
        if(oConvertUtils.isEmpty(settingData.getDesformCode())){
            throw new JeecgBootException("desformCode不能为空");
        }
        // The repository save returns the stored entity, which now carries the resolved id and
        // defaults.
        return settingDao.save(fullDefaultValue(settingData));
    }

    @Override
    public List<DesformSetting> saveBatch(List<DesformSetting> settingList){
        List<DesformSetting> saveList = new ArrayList<>(settingList.size());
        // Each entry is checked and defaulted in turn, and saveAll only runs after the loop. An
        // invalid entry throws before anything is written, but the entries before it have already
        // had ids and defaults set in place. The id lookup reads only stored rows, so two new
        // entries with the same form and code in one batch get two different generated ids.
        for (DesformSetting settingData : settingList) {
            if(settingData.getCode() == null){
                throw new JeecgBootException("code不能为空");
            }
            if(oConvertUtils.isEmpty(settingData.getDesformCode())){
                throw new JeecgBootException("desformCode不能为空");
            }
            saveList.add(fullDefaultValue(settingData));
        }
        return settingDao.saveAll(saveList);
    }

    @Override
    public boolean removeByDesformCode(String desformCode) {
        // Deletes whatever the form-code query returns and reports true even when nothing was
        // stored.
        List<DesformSetting> settingList = listByDesformCode(desformCode);
        settingDao.deleteAll(settingList);
        return true;
    }

    @Override
    public List<String> queryAllowFuncByCode(String desformCode, String viewId, String userId, String appId) {
        // Uses the defaulted list, so a code with no stored row counts as enabled for all users
        // and views. With nothing stored, every ListAction name is returned.
        List<DesformSetting> settingList = listWithDefault(desformCode);
        List<String> allowFunc = new ArrayList<>();
        for (DesformSetting setting : settingList) {
            if(!setting.getEnabled()){
                continue;
            }
            /* ----- 判断权限 ----*/
            if(DesformSettingConst.USER_AUTH_ADMIN.equals(setting.getUserAuth())){
                //判断当前用户是否是管理员
                boolean isAppAdmin = false;
                // A null auth record is treated as not admin, so an admin-only action is dropped
                // for that user. The lookup runs once for each enabled admin-only setting.
                LowAppFormAuthRecordModel authRecordModel = lowAppBaseApi.getLowAppReadAuth(userId, appId, desformCode,null);
                if(authRecordModel!=null){
                    isAppAdmin = authRecordModel.isHasAdmin();
                }
                if(!isAppAdmin){
                    continue;
                }
            }
            // With view restriction on, the current viewId must be in the list. For example, with
            // viewIds ["v1"] and viewId "v2", the action is skipped.
            if(DesformSettingConst.VIEW_AUTH_SET.equals(setting.getViewAuth())){
                if(!setting.getViewIds().contains(viewId)){
                    continue;
                }
            }
            // The result holds enum constant names, one per allowed ListAction.
            allowFunc.add(setting.getCode().name());
        }
        return allowFunc;
    }
}
