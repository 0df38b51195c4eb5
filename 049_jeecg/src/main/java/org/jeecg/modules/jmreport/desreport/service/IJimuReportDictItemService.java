package org.jeecg.modules.jmreport.desreport.service;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JimuReportDictItem;
import org.jeecg.modules.jmreport.desreport.model.JmPage;

/**
 * The entries of the report dictionaries (jimu_dict_item).
 */
public interface IJimuReportDictItemService {

    List<JimuReportDictItem> selectItemsByMainId(String mainId);

    JmPage<JimuReportDictItem> queryPageList(JimuReportDictItem dictItem, Integer pageNo, Integer pageSize);

    void save(JimuReportDictItem dictItem);

    JimuReportDictItem getById(String id);

    int updateById(JimuReportDictItem dictItem);

    void removeByIds(List<String> ids);

    Integer removeById(String id);

    /** The entries of the same dictionary with the same value (the entry itself left out). */
    int count(JimuReportDictItem dictItem);
}
