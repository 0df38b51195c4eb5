/*
 * Stores form settings keyed by DesformSettingCode through IDesformSettingDao, and works out which
 * setting codes a user may use on a form. Reads go through listByDesformCode. listWithDefault then
 * appends a built default (enabled, all users, all views, empty view list) for each code with no
 * stored row. saveOrUpdate and saveBatch reject rows without a code or desformCode, then
 * fillDefaults gives each row an id and fills null fields from the same defaults before the dao
 * writes. queryAllowFuncByCode filters the merged list by enabled flag, form-admin status from
 * lowAppBaseApi and the view list.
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
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformSettingDao;
import org.jeecg.modules.online.desform.mongo.constant.DesformAuthType;
import org.jeecg.modules.online.desform.mongo.constant.DesformSettingCode;
import org.jeecg.modules.online.desform.mongo.model.DesformSetting;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormSettingService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service("designFormSettingServiceImpl")
public class DesignFormSettingServiceImpl implements IDesignFormSettingService {
   private static final Logger log = LoggerFactory.getLogger(DesignFormSettingServiceImpl.class);
   /**
    * Every read, save and delete of settings in this class goes through this dao.
    */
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
      // listWithDefault adds defaults to the list returned here, so the dao must return a mutable
      // list.
      return this.settingDao.selectList(desformCode);
   }

   @Override
   public List<DesformSetting> listWithDefault(String desformCode) {
      List<DesformSetting> settingList = this.listByDesformCode(desformCode);

      // Stored rows keep their place and defaults follow in enum order. For example, with one of
      // three codes stored, the result is that row plus two defaults. Built defaults carry no id
      // and are not saved here.
      for(DesformSettingCode code : DesformSettingCode.values()) {
         if (!settingList.stream().anyMatch((s) -> {
            return code.equals(s.getCode());
         })) {
            settingList.add(this.buildDefaultSetting(code, desformCode));
         }
      }

      return settingList;
   }

   /**
    * The default grants everything. Its empty view list is read by queryAllowFuncByCode only when
    * view auth is VIEW_AUTH_SPECIFIED_VIEWS.
    */
   private DesformSetting buildDefaultSetting(DesformSettingCode code, String desformCode) {
      DesformSetting setting = new DesformSetting();
      setting.setCode(code);
      setting.setDesformCode(desformCode);
      setting.setEnabled(true);
      setting.setUserAuth(DesformAuthType.USER_AUTH_ALL);
      setting.setViewAuth(DesformAuthType.VIEW_AUTH_ALL);
      setting.setViewIds(new ArrayList());
      return setting;
   }

   private DesformSetting fillDefaults(DesformSetting setting) {
      // A missing or empty id takes the id of the stored row of the same form and code, else a
      // fresh IdWorker string id, so every row handed to the dao carries an id and none is doubled.
      if (oConvertUtils.isEmpty(setting.get_id())) {
         this.listByDesformCode(setting.getDesformCode()).stream()
               .filter(e -> e.get_id() != null && setting.getCode().equals(e.getCode()))
               .findFirst().ifPresent(e -> setting.set_id(e.get_id()));
      }
      if (oConvertUtils.isEmpty(setting.get_id())) {
         setting.set_id(IdWorker.getIdStr());
      }

      // A new default is built on each call and serves only as the source for null fields. Values
      // the caller set, such as enabled = false, are kept, and each row gets its own empty view
      // list.
      DesformSetting defaultSetting = this.buildDefaultSetting(setting.getCode(), setting.getDesformCode());
      if (setting.getEnabled() == null) {
         setting.setEnabled(defaultSetting.getEnabled());
      }

      if (setting.getUserAuth() == null) {
         setting.setUserAuth(defaultSetting.getUserAuth());
      }

      if (setting.getViewAuth() == null) {
         setting.setViewAuth(defaultSetting.getViewAuth());
      }

      if (setting.getViewIds() == null) {
         setting.setViewIds(defaultSetting.getViewIds());
      }

      return setting;
   }

   @Override
   public DesformSetting saveOrUpdate(DesformSetting settingData) {
      // code is checked before desformCode. The first missing one throws JeecgBootException, and
      // the dao is not called.
      if (settingData.getCode() == null) {
         throw new JeecgBootException("code不能为空");
      } else if (oConvertUtils.isEmpty(settingData.getDesformCode())) {
         throw new JeecgBootException("desformCode不能为空");
      } else {
         // fillDefaults changes settingData in place and returns it, so the caller gets back the
         // saved object with its id and defaults filled.
         this.settingDao.save(this.fillDefaults(settingData));
         return settingData;
      }
   }

   @Override
   public List<DesformSetting> saveBatch(List<DesformSetting> settingList) {
      // Every row is checked and filled before a single saveAll, so one bad row throws and nothing
      // is written, though rows before it were already changed in place. Each row with an empty id
      // costs one dao read to look for a stored id.
      List<DesformSetting> settingList2 = new ArrayList(settingList.size());

      for(DesformSetting setting : settingList) {
         if (setting.getCode() == null) {
            throw new JeecgBootException("code不能为空");
         }

         if (oConvertUtils.isEmpty(setting.getDesformCode())) {
            throw new JeecgBootException("desformCode不能为空");
         }

         settingList2.add(this.fillDefaults(setting));
      }

      this.settingDao.saveAll(settingList2);
      return settingList2;
   }

   @Override
   public boolean removeByDesformCode(String desformCode) {
      // Deletes only rows the dao holds for the form, and returns true even when there were none.
      List<DesformSetting> settingList = this.listByDesformCode(desformCode);
      this.settingDao.deleteAll(settingList);
      return true;
   }

   /**
    * 查询表单授权的权限列表
    */
   @Override
   public List<String> queryAllowFuncByCode(String desformCode, String viewId, String userId, String appId) {
      // listWithDefault makes a code with no stored row count as enabled for all users and all
      // views.
      List<DesformSetting> settingList = this.listWithDefault(desformCode);
      List<String> resultList = new ArrayList<>();
      // Stored rows need a non-null enabled flag, and a non-null viewIds when set to specified
      // views. Rows saved through this service get both from fillDefaults.
      for (DesformSetting setting: settingList) {
         //如果模块没有启用
         if (!setting.getEnabled()) {
            continue;
         }
         //验证userAuth
         if (DesformAuthType.USER_AUTH_FORM_ADMIN.equals(setting.getUserAuth())) {
            boolean hasAdmin = false; //默认不是表单管理员
            //获取是否是表单管理员
            LowAppFormAuthRecordModel model = this.lowAppBaseApi.getLowAppReadAuth(userId, appId, desformCode, null);
            // A null record counts as not admin, so the setting is skipped just as when hasAdmin
            // is false.
            if (model != null) {
               hasAdmin = model.isHasAdmin();
            }
            if (!hasAdmin) {
               continue;
            }
         }
         //验证viewAuth
         if (DesformAuthType.VIEW_AUTH_SPECIFIED_VIEWS.equals(setting.getViewAuth())) {
            //如果模块不在视图的授权范围内
            if (!setting.getViewIds().contains(viewId)) {
               // For example, viewIds [v1, v2] with viewId v3 skips the setting, while v1 keeps
               // it. Settings with any other view auth ignore viewId.
               continue;
            }
         }
         //满足条件，则表示有权限
         resultList.add(setting.getCode().name());
      }
      // Holds the enum name of each passing code in merged-list order, and is empty when none
      // pass.
      return resultList;
   }
}
