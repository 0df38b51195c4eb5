package org.jeecg.modules.online.desform.service;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.lowapp.model.LowAppCopyMenu;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormAuth;
import org.jeecg.modules.online.desform.vo.DesignFormTreeOption;
import org.jeecg.modules.online.desform.vo.DesignFormViewVo;
import org.jeecg.modules.online.desform.vo.GetNameVo;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.springframework.transaction.annotation.Transactional;

/**
 * 表单设置服务接口
 */
public interface IDesignFormService extends IService<DesignForm> {

    /**
     * 添加一对多
     */
    void saveMain(DesignForm designForm);

    /**
     * 删除一对多
     */
    void delMain(String id);

    /**
     * 批量删除一对多
     */
    void delBatchMain(Collection<? extends Serializable> idList);

    /**
     * 根据表单标识和页面标识获取当前页面相关配置
     *
     * @param desformCode 表单标识
     *
     * @return 返回页面相关属性和配置
     */
    DesignForm getByCode(String desformCode);

    /**
     * 根据id获取表单设计器JSON
     *
     * @param desformId 主键
     *
     * @return 表单设计器数据
     */
    DesignForm getByIdCache(String desformId);

    /**
     * 根据主键或者表单标识获取表单设计器JSON
     *
     * @param idOrCode 主键，表单标识
     *
     * @return
     */
    DesignForm getByIdOrCode(@NonNull IdOrCodeParam idOrCode);

    /**
     * 根据表单标识，获取主键
     *
     * @param desformCode 表单标识
     *
     * @return 主键
     */
    String getIdByCode(String desformCode);

    /**
     * 根据主键，获取表单标识
     *
     * @param desformId 主键
     *
     * @return 表单标识
     */
    String getCodeById(String desformId);

    /**
     * Looks up name information for a form by its primary key. The result type is GetNameVo.
     */
    GetNameVo getName(String desformId);

    /**
     * 创建mongoDB索引
     *
     * @param desformCode 表单标识
     */
    void createMongoDBIndex(String desformCode);

    /**
     * Fills view data into the given DesignForm for the user. jeecgRowKey carries extra
     * parameters.
     */
    void queryFormViewData(DesignForm designForm, String viewId, String userId, JSONObject jeecgRowKey);

    /**
     * 根据视图ID获取表单视图
     *
     * @param desformId    表单页面标识
     * @param userId    当前登录用户
     * @param extParams 参数
     */
    void queryFormViewById(String desformId, String viewId, String userId, JSONObject extParams);

    /**
     * 根据视图ID获取表单视图
     *
     * @param idOrCode    表单页面标识
     * @param userId    当前登录用户
     * @param extParams 参数
     */
    void queryFormViewByCode(IdOrCodeParam idOrCode, String viewId, String userId, JSONObject extParams);

    /**
     * 根据viewId，通过样式编号获取对应表单样式
     *
     * @param desformCode 表单编号
     * @param styleCode   样式编号
     * @param userId      当前用户
     * @param extParams   额外参数
     */
    void queryFormAutoViewByCode(String desformCode, String styleCode, String userId, JSONObject extParams);

    /**
     * 获取表单视图
     *
     * @param idOrCode
     * @param viewId
     * @param userId
     * @param isPreview
     * @param extParams
     */
    void queryFormViewByCode(IdOrCodeParam idOrCode, String viewId, String userId, boolean isPreview, JSONObject extParams);

    /**
     * 根据cgform表单标识（旧online），获取关联的desform表单标识
     *
     * @param cgFormCode cgform表单标识
     *
     * @return
     */
    Set<String> queryDesformCodeByCgformCode(String cgFormCode);

    /**
     * 更新表单配置中有工作流相关映射字段或控件
     *
     * @param designForm
     * @param widget
     */
    void updateHasWidgets(String designForm, JSONObject widget);

    /**
     * 加载包含字典选项值的表单设计器数据
     *
     * @param data 表单设计器数据
     *
     * @return 表单设计器数据（包含字典翻译）
     */
    DesignForm loadDictOptionsDesignForm(DesignForm data);

    /**
     * 加载包含权限信息的表单设计器
     *
     * @param data 表单设计器数据
     *
     * @return 表单设计器数据
     */
    DesignForm loadTaskFieldAuthsDesignForm(DesignForm data, List<DesignFormAuth> fieldAuthOfTask);

    /**
     * Rebuilds the form's indexes. indexTypeVal is an Integer, so null may be passed. isIDAndDesc
     * is an extra flag that callers must choose.
     */
    Result redoAllIndex(String desformCode, Integer indexTypeVal, boolean isIDAndDesc);

    /**
     * Variant of redoAllIndex without the isIDAndDesc flag.
     */
    Result redoAllIndexForce(String desformCode, Integer indexTypeVal);

    /**
     * 开启手机端表单视图，自适应PC端视图内容
     *
     * @param desformCode 表单标识
     * @param viewId      视图id
     *
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    boolean updateDefMobileViewStatus(String desformCode, String viewId);

    /**
     * 表单新增编辑，删除表单关联的节点缓存项
     *
     * @param desformCode 表单标识
     */
    void deleteRedisCache(String desformCode);

    /**
     * 根据表单key，获取可用表单字段
     *
     * @param desformCode 表单标识
     * @param allowT1     是否允许主字段
     * @param allowT2     是否允许明细字段
     */
    JSONObject getEfficientFieldsByCode(String desformCode, boolean allowT1, boolean allowT2);

    /**
     * 获取表单可用字段（去除排除字段）
     */
    JSONObject getEfficientFieldsByCodeWithExclude(String desformCode, boolean allowT1, boolean allowT2, List<String> excludeFields);

    /**
     * Adds a widget to the form identified by desformCode, and reports success as a boolean.
     */
    boolean addWidgetByDesformCode(String desformCode, JSONObject widget);

    /**
     * Updates a widget in place, matched by its key model.
     */
    boolean updateWidgetByKeyModel(String desformCode, JSONObject widget);

    /**
     * Moves a sub-form widget of one form into a worksheet form. Both DesignForm objects are
     * passed in by the caller.
     */
    boolean subToWorksheet(DesignForm process, String desformCode, DesignForm worksheet, String widgetKey, String subDesformCode);

    /**
     * @param desformId 表单标识
     */
    boolean deleteAll(String desformId);

    /**
     * 彻底删除表单标识对应的表单权限、规则、同步映射、表单缓存、表单数据最后删除设计表
     *
     * @param desformId
     */
    boolean realDeleteAll(String desformId);

    /**
     * 通过应用id获取该应用下所有表单项
     *
     * @param appId 应用id
     *
     * @return Map<表单分类，表单信息>
     */
    Map<String, List<DesignFormViewVo>> queryFormByAppId(String appId);

    /**
     * 多应用拷贝表单项
     *
     * @param lowAppCopyMenu menuJson
     *
     * @return
     */
    LowAppCopyMenu copyDesignForm(LowAppCopyMenu lowAppCopyMenu);

    /**
     * 修改表单标识
     *
     * @param sourceDesformCode 表单标识
     * @param dslKeyMap         map<表单标识旧,表单标识新>
     * @param mappingKeyMap     map<映射同步标识旧,映射同步标识新>
     * @param mappingIdMap      map<映射同步id旧,映射同步id新>
     */
    void updateDesignFormJson(String sourceDesformCode, Map<String, String> dslKeyMap, Map<String, String> mappingKeyMap, Map<String, String> mappingIdMap);

    /**
     * 更新表单自增字段规则
     *
     * @param autoNumbersJson
     *
     * @return
     */
    boolean updateAutoNumberJson(String desformCode, String autoNumbersJson);

    /**
     * 覆盖表单
     *
     * @param lowAppCopyMenu
     */
    void coverDesignForm(LowAppCopyMenu lowAppCopyMenu);

    /**
     * 通过表单标识获取表单创建人
     *
     * @param desformCode 表单标识
     *
     * @return
     */
    String getUserIdByDesformCode(String desformCode);

    /**
     * 检查表单是否有被关联的记录
     *
     * @param designForm 表单数据
     *
     * @return
     */
    List<String> queryDeleteLinkRecord(DesignForm designForm);

    /**
     * 禁用跨租户数据的关联记录
     *
     * @param desformCode
     * @param tenantId
     */
    void disabledOtherTenantLinkRecords(String desformCode, Integer tenantId);

    /**
     * 获取自适应配置
     *
     * @return
     */
    JSONObject getAdaptCfg();

    /**
     * 分页查询已逻辑删除的表单数据
     *
     * @param page  分页
     * @param query 查询条件
     *
     * @return IPage<DesignForm>
     */
    IPage<DesignForm> pageLogicDeleted(IPage<DesignForm> page, QueryWrapper<DesignForm> query);

    /**
     * 获取指定表单的自增字段规则
     *
     * @param desformCode
     *
     * @return
     */
    JSONObject getAutoNumberJsonByCode(String desformCode);

    /**
     * 获取指定表单的自增字段规则列表
     *
     * @param desformCodeList
     *
     * @return
     */
    List<JSONObject> getAutoNumberJsonByCodes(Collection<String> desformCodeList);

    /**
     * Takes no arguments, so it acts on the whole recycle bin and not on one form.
     */
    boolean emptyRecycleBin();

    /**
     * Restores logically deleted forms by their primary keys.
     */
    boolean recycleBinRecoverByIds(Collection<String> desformIdList);

    /**
     * Permanently deletes recycled forms by their primary keys.
     */
    boolean recycleBinDeleteByIds(Collection<String> desformIdList);

    /** how many times the form's design was saved */
    Integer getUpdateCountByCode(String desformCode);

    /** whether the external form links a record of the target form */
    boolean hasExternalLinkRecord(IdOrCodeParam externalForm, String targetCode);

    /** the tree options of a table (a tree select's dictionary) */
    List<DesignFormTreeOption> queryTreeOptions(String table, String text, String code, String idField, String pidField, String pid, String condition);
}
