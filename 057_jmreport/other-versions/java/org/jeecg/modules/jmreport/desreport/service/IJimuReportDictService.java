package org.jeecg.modules.jmreport.desreport.service;

import java.util.List;

import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.model.JmPage;

/**
 * Dictionary lookups plus create, update, logical delete, restore and physical delete.
 */
public interface IJimuReportDictService {

    /**
     * 根据 dictCode 获取字典列表
     *
     * @param dictCode
     * @param keyword
     * @return
     */
    public List<JmDictModel> queryDictItemsByCode(String dictCode, String keyword);

    /**
     * 根据 dictCode 和 key 获取 value
     *
     * @param dictCode
     * @param key
     * @return
     */
    public String queryDictTextByKey(String dictCode, String key);

    /**
     * 根据 dictCode 获取 字典器数量
     *
     * @param dictCode
     * @return
     */
    public Integer getDictCount(String dictCode);

    /**
     * 更新字典时，根据dictCode和不等于当前Id，获取数量
     *
     * @param dictCode
     * @param id
     * @return
     */
    public Integer getEditDictCount(String dictCode, String id);

    /**
     * 查询已逻辑删除的列表
     *
     * @param reportId
     * @return
     */
    public List<JimuReportDict> queryDeleteList(String reportId);

    /**
     * 字典的逻辑删除恢复
     *
     * @param delFlag
     * @param id
     * @return
     */
    public int updateDictDelFlag(Integer delFlag, String id);

    /**
     * 根据Id物理删除字典
     *
     * @param id
     */
    public void deleteOneDictPhysically(String id);

	/**
	 * Returns one page of dictionaries. pageNo and pageSize pick the page, and report holds the
	 * query values.
	 */
	JmPage<JimuReportDict> queryPageList(JimuReportDict report, Integer pageNo, Integer pageSize);

    void save(JimuReportDict t);

    JimuReportDict getById(String id);

    Integer updateById(JimuReportDict report);

    /**
     * Takes all ids in a single string.
     */
    void updateDelFlagByIds(String ids);
}
