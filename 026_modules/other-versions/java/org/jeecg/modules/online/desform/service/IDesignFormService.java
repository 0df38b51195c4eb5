package org.jeecg.modules.online.desform.service;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.service.IService;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.lowapp.model.LowAppCopyMenu;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormAuth;
import org.jeecg.modules.online.desform.vo.DesignFormViewVo;
import org.jeecg.modules.online.desform.vo.GetNameVo;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 低代码表单
 */
public interface IDesignFormService extends IService<DesignForm> {

    void saveMain(DesignForm designForm);

    void delMain(String id);

    void delBatchMain(Collection<? extends Serializable> idList);

    DesignForm getByCode(String designCode);

    DesignForm getByIdCache(String id);

    DesignForm getByIdOrCode(@NonNull IdOrCodeParam idOrCode);

    String getIdByCode(String code);

    String getCodeById(String id);

    GetNameVo getName(String id);

    void createMongoDBIndex(String code);

    /**
     * 查询表单表、视图、数据
     * @param form 表单
     * @param markId 授权视图code 或 视图id
     * @param apiUrl 接口地址
     */
    void queryFormViewData(DesignForm form,String markId,String apiUrl,Map<String,Object> ctx);
    /**
     * 查询表单表、视图、数据
     * @param id 表单id
     * @param markId 授权视图code 或 视图id
     * @param apiUrl 接口地址
     */
    void queryFormViewById(String id,String markId,String apiUrl,Map<String,Object> ctx);
    /**
     * 查询表单表、视图、数据
     * @param idOrCode 表单id或code
     * @param markId 授权视图code 或 视图id
     * @param apiUrl 接口地址
     */
    void queryFormViewByCode(IdOrCodeParam idOrCode,String markId,String apiUrl,Map<String,Object> ctx);

    /**
     * 查询表单表、视图、数据，自动判断id或code
     * @param desformCode 表单code或id
     * @param markId 授权视图code 或 视图id
     * @param apiUrl 接口地址
     */
    void queryFormAutoViewByCode(String desformCode,String markId, String apiUrl, Map<String, Object> ctx);

    /**
     * 查询表单表、视图、数据
     * @param idOrCode 表单id或code
     * @param markId 授权视图code 或 视图id
     * @param apiUrl 接口地址
     * @param isApi true 接口查询数据
     */
    void queryFormViewByCode(IdOrCodeParam idOrCode, String markId, String apiUrl, boolean isApi, Map<String, Object> ctx);

    void updateHasWidgets(String id, Map<String,Object> hasWidgets);

    DesignForm loadDictOptionsDesignForm(DesignForm queryDesignForm);

    DesignForm loadTaskFieldAuthsDesignForm(DesignForm queryDesignForm, List<DesignFormAuth> authList);


    /**
     * pageSize is a boxed Integer, so null is a possible value. onlyAddMongodbIndex is primitive
     * and always set.
     */
    Result redoAllIndex(String desformId,Integer pageSize,boolean onlyAddMongodbIndex);

    /**
     * Takes no onlyAddMongodbIndex flag, unlike redoAllIndex.
     */
    Result redoAllIndexForce(String desformId,Integer pageSize);

    /**
     * 修改表单的移动表单
     * @param desformId
     * @param mobileViewId
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    boolean updateDefMobileViewStatus(String desformId, String mobileViewId);

    void deleteRedisCache(String designFormId);

    JSONObject getEfficientFieldsByCode(String desformCode,boolean withTopic,boolean lockParent);

    /**
     * Same as getEfficientFieldsByCode, plus a lockFields list.
     */
    JSONObject getEfficientFieldsByCodeWithExclude(String desformCode,boolean withTopic,boolean lockParent,List<String> lockFields);

    boolean addWidgetByDesformCode(String desformCode,JSONObject widget);

    boolean updateWidgetByKeyModel(String desformCode,JSONObject widget);

    /**
     * style and desformData are both DesignForm, and desformId, markId and authUserId are all
     * strings. Argument order is not checked by type.
     */
    boolean subToWorksheet(DesignForm style,String markId,DesignForm desformData,String desformId,String authUserId);

    boolean deleteAll(String desformCodeOrId);

    /**
     * 通过应用查询表单视图的权限
     * @param appId 应用id
     * @return 菜单权限列表
     */
    Map<String, List<DesignFormViewVo>> queryFormByAppId(String appId);

    /**
     * 拷贝在线表单
     * @param copyMenu
     */
    LowAppCopyMenu copyDesignForm(LowAppCopyMenu copyMenu);

    /**
     * 替换在线表单json
     * @param id
     * @param maps
     */
    void updateDesignFormJson(String id, Map<String, String> maps, Map<String, String> moduleMap,Map<String, String> packageMap);

    /**
     * 同一个名称直接覆盖表单
     * @param copyMenu
     */
    void coverDesignForm(LowAppCopyMenu copyMenu);

    /**
     * 获取创建者
     * @param id
     * @return
     */
    String getUserIdByDesformCode(String id);

    /**
     * 查出目标表需要删除的无效数据
     * @param designForm 当前表单
     * @return
     */
    List<String> queryDeleteLinkRecord(DesignForm designForm);

    /**
     * 禁用存在于其他租户的关联记录字段
     * @param id 目标租户表单id
     * @param tenantId 租户id
     */
    void disabledOtherTenantLinkRecords(String id, Integer tenantId);
}
