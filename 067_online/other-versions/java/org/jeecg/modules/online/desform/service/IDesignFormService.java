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
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 表单定义
 */
public interface IDesignFormService extends IService<DesignForm> {

    /**
     * 保存表单定义
     * @param designForm
     */
    void saveMain(DesignForm designForm);

    /**
     * 删除表单定义以及子表数据
     * @param id
     */
    void delMain(String id);

    /**
     * 批量删除表单定义以及子表数据
     * @param idList
     */
    void delBatchMain(Collection<? extends Serializable> idList);

    /**
     * 根据code查询表单
     * @param desformCode
     * @return
     */
    DesignForm getByCode(String desformCode);

    /**
     * 单个获取表单，查询缓存
     * @param id
     * @return
     */
    DesignForm getByIdCache(String id);

    /**
     * 根据id或code获取表单
     * @param idOrCodeParam
     * @return
     */
    DesignForm getByIdOrCode(@NonNull IdOrCodeParam idOrCodeParam);

    /**
     * 根据code查询id ，查询缓存，如果没有走数据库
     * @param code code
     * @return id
     */
    String getIdByCode(String code);

    /**
     * 根据id查询code ，查询缓存，如果没有走数据库
     * @param id id
     * @return code
     */
    String getCodeById(String id);

    /**
     * code 获取name
     * @param code code 编码
     * @return name
     */
    GetNameVo getName(String code);

    /**
     * MongoDB建立索引
     * @param desformCode
     */
    void createMongoDBIndex(String desformCode);

    /**
     * 查询表单展示页数据
     * @param designForm
     * @param dataId 数据id
     * @param mode 模式
     * @param mv
     * @return
     */
    ModelAndView queryFormViewData(DesignForm designForm, String dataId, String mode, ModelAndView mv);

    /**
     * 根据表单id查询表单布局数据
     * @param formId
     * @param dataId 数据id
     * @param mode 模式
     * @param mv
     * @return
     */
    ModelAndView queryFormViewById(String formId, String dataId, String mode, ModelAndView mv);

    /**
     * 根据表单code查询表单布局数据
     * @param idOrCodeParam
     * @param dataId 数据id
     * @param mode 模式
     * @param mv
     * @return
     */
    ModelAndView queryFormViewByCode(IdOrCodeParam idOrCodeParam, String dataId, String mode, ModelAndView mv);

    /**
     * 根据表单code查询表单，自动鉴别是APP还是表单外链地址输出页面
     * @param code
     * @param dataId 数据id
     * @param mode 模式
     * @param mv
     * @return
     */
    ModelAndView queryFormAutoViewByCode(String code, String dataId, String mode, ModelAndView mv);

    /**
     * 根据表单code查询表单布局数据
     * @param idOrCodeParam
     * @param dataId 数据id
     * @param mode 模式
     * @param showDataId 是否返回dataId
     * @param mv
     * @return
     */
    ModelAndView queryFormViewByCode(IdOrCodeParam idOrCodeParam, String dataId, String mode, boolean showDataId, ModelAndView mv);

    /**
     * 更新是否存在表单字段
     * @param desformCode
     * @param mv
     */
    void updateHasWidgets(String desformCode, ModelAndView mv);

    /**
     * 查询数据字典选项list
     * @param designForm
     * @return
     */
    DesignForm loadDictOptionsDesignForm(DesignForm designForm);

    /**
     * 查询任务独立字段json
     * @param designForm
     * @param fieldAuths
     * @return
     */
    DesignForm loadTaskFieldAuthsDesignForm(DesignForm designForm, List<DesignFormAuth> fieldAuths);

    /**
     * 恢复所有索引
     * @param desformCode 表单code
     * @param desformType 表单类型
     * @param autoTotal 计算total
     * @return Result
     */
    Result redoAllIndex(String desformCode, Integer desformType, boolean autoTotal);

    /**
     * 强制删除然后恢复所有索引
     * @param desformCode 表单code
     * @param desformType 表单类型
     * @return Result
     */
    Result redoAllIndexForce(String desformCode, Integer desformType);

    /**
     * 更新默认移动端表单状态
     *
     * @param desformCode 表单code
     * @param mobileViewStatus 状态
     * @return boolean 是否更新状态
     */
    @Transactional(rollbackFor = Exception.class)
    boolean updateDefMobileViewStatus(String desformCode, String mobileViewStatus);

    /**
     * 删除表单的redis缓存
     * @param desformCode
     */
    void deleteRedisCache(String desformCode);

    /**
     * 根据表单编码查询表单字段详细，可去除分组，和设计表单的内容
     * @param desformCode 表单编码
     * @param noGroup 是否去除分组
     * @param noDesform 是否去除设计表单
     * @return 表单字段详情
     */
    JSONObject getEfficientFieldsByCode(String desformCode, boolean noGroup, boolean noDesform);

    /**
     * 根据表单编码查询表单字段详细，并排除指定的字段
     * @param desformCode 表单编码
     * @param noGroup 是否去除分组
     * @param noDesform 是否去除设计表单
     * @param excludeList 排除的字段
     * @return 表单字段详情
     */
    JSONObject getEfficientFieldsByCodeWithExclude(String desformCode, boolean noGroup, boolean noDesform, List<String> excludeList);

    /**
     * 根据表单编码新增字段
     * @param formUrl 表单编码
     * @param fieldModel
     * @return true/false
     */
    boolean addWidgetByDesformCode(String formUrl,JSONObject fieldModel);

    /**
     * 根据表单字段code，新增/更新字段
     * @param formUrl
     * @param fieldModel
     * @return
     */
    boolean updateWidgetByKeyModel(String formUrl,JSONObject fieldModel);

    /**
     * 此方法只处理字段，状态，关联表，权限等
     * 不处理其他数据，如绑定流程，仪表盘，列表视图等
     *
     * @param formSource 源表单
     * @param copyCheckBox 是否复制CheckBox字段
     * @param formTarget 目标表单
     * @param copyFieldCodeConnector 字段code连接符
     * @param copyFieldCodeSubfix 字段code后缀
     * @return
     */
    boolean subToWorksheet(DesignForm formSource, String copyCheckBox, DesignForm formTarget, String copyFieldCodeConnector, String copyFieldCodeSubfix);


    /**
     * 删除工作表及相关数据
     *
     * @param tableCode 工作表code
     * @return
     */
    boolean deleteAll(String tableCode);

    /**
     * 根据appId查询查询关联的表单
     *
     * @param appId appId
     * @return 关联的表单
     */
    Map<String, List<DesignFormViewVo>> queryFormByAppId(String appId);

    /**
     * 复制表单
     *
     * @param copyMenu 复制上下环境参数
     * @return copyMenu
     */
    LowAppCopyMenu copyDesignForm(LowAppCopyMenu copyMenu);

    /**
     * 初始表单构建完毕后，再更新表单内部JSON，表单内部JSON中存在code和组件id，需要重新替换
     *
     * @param copyMenuName 被复制的表单code
     * @param formCodeMapping 新旧表单mapping
     * @param dictCodeMapping 新旧字典mapping
     */
    void updateDesignFormJson(String copyMenuName, Map<String, String> formCodeMapping, Map<String, String> dictCodeMapping);

    /**
     * 覆盖表单
     *
     * @param copyMenu 复制上下环境参数
     */
    void coverDesignForm(LowAppCopyMenu copyMenu);

    /**
     * 根据表单code查询创建人
     *
     * @param designFormCode 表单编码
     * @return String
     */
    String getUserIdByDesformCode(String designFormCode);

    /**
     * 篩選被刪除的外鍵
     *
     * @param designForm
     */
    List<String> queryDeleteLinkRecord(DesignForm designForm);

    /**
     * 禁用其他租户的关联记录
     *
     * @param designFormCode 表单编码
     * @param tenantId 租户id
     */
    void disabledOtherTenantLinkRecords(String designFormCode, Integer tenantId);
}
