package org.jeecg.modules.jmreport.desreport.service;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.model.JmPage;

/**
 * Dictionary lookups, counts and maintenance. The count methods come in plain, creator-scoped and
 * tenant-scoped variants.
 */
public interface IJimuReportDictService {

	List<JmDictModel> queryDictItemsByCode(String code);

	String queryDictTextByKey(String code, String key);

	Integer getDictCount(String code);

	Integer getDictCountByCreateBy(String dictCode, String createBy);

	Integer getDictCountByTenantId(String dictCode, String tenantId);

	/**
	 * Unlike getDictCount, the Edit counts take the dictionary's own id as well as its code.
	 */
	Integer getEditDictCount(String code, String dictId);

	Integer getEditDictCountByCreateBy(String code, String dictId, String createBy);

	Integer getEditDictCountByTenantId(String code, String dictId, String tenantId);

	/**
	 * The dictionary codes arrive as one String here, not as a List.
	 */
	List<JimuReportDict> queryDeleteList(String dictCodeList, String createBy);

	int updateDictDelFlag(Integer delFlag, String id);

    void deleteOneDictPhysically(String id);

    JmPage<JimuReportDict> queryPageList(JimuReportDict dict, Integer pageNo, Integer pageSize);

    void save(JimuReportDict dict);
    
    JimuReportDict getById(String id);
    
    Integer updateById(JimuReportDict dict);

    /**
     * Takes the ids as a single String, whereas updateBatchDictDelFlag and batchRealDelete take a
     * List.
     */
    void updateDelFlagByIds(String ids);

    JimuReportDict getByCode(String code);

    int updateBatchDictDelFlag(List<String> ids);

    void batchRealDelete(List<String> ids);

    /**
     * 字典查询
     * @param dictCode
     * @param keyword
     * @param updateTime
     * @param tenantId
     * @param createBy 用户id
     * @param limit 查询条数
     * @param replaceTableDict 替换码表字典
     * @return
     */
    List<JmDictModel> queryDictListByCode(String dictCode, String keyword, String updateTime, String tenantId, String createBy, Integer limit,boolean replaceTableDict);

    /**
     * 查询码表字典查询
     * @param tableName
     * @param text
     * @param key
     * @return
     */
    List<JmDictModel> queryTableDictItemsByCode(String tableName, String text, String key);
    
    /**
     * 批量字典查询
     *
     * @param dictCodes
     *            查询的字典code
     * @return 一个map,key为dictCode，值为字典条目数组
     */
    Map<String, List<JmDictModel>> getManyDictItems(List<String> dictCodes);

    /**
     * 查询指定初始化值的字典数据
     *
     * @param dictCode
     * @param keyword
     * @param updateTime
     * @param initValue
     * @return
     */
    List<JmDictModel> queryDictListByInitValue(String dictCode, String keyword, String updateTime, String initValue);

    /**
     * Copies the plain dictionary dictCode of the report's owner (creator or tenant) to the current user.
     */
    void copyDictToCurrentUser(String ownerCreateBy, String ownerTenantId, String dictCode);

    /**
     * 绑定报表所属字段
     */
    void bindReportOwner(JimuReport report);
}
