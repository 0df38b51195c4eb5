/*
 * Thin service over the dictionary item DAO: each method forwards to one DAO call. save first
 * assigns a Snowflake-generated id, and the paged query converts the DAO page into a JmPage.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.dao.JimuReportDictItemDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDictItem;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictItemService;
import org.jeecg.modules.jmreport.desreport.util.JmPageConverter;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 字典值服务实现类
 */
@Service("jimuDictItemServiceImpl")
public class JimuReportDictItemServiceImpl implements IJimuReportDictItemService {

    @Autowired
    private JimuReportDictItemDao jimuReportDictItemDao;


    @Override
    public List<JimuReportDictItem> selectItemsByMainId(String mainId) {
        return jimuReportDictItemDao.selectItemsByMainId(mainId);
    }

    @Override
    public JmPage<JimuReportDictItem> queryPageList(JimuReportDictItem dictItem, Integer pageNo, Integer pageSize) {
        // The cast fixes the generic type returned by JmPageConverter.
        var list = jimuReportDictItemDao.getAll(dictItem, pageNo, pageSize);
        return (JmPage<JimuReportDictItem>) JmPageConverter.toJmPage(list);
    }

    @Override
    public void save(JimuReportDictItem dictItem) {
        // The id is always replaced, so any id the caller supplied is discarded.
        dictItem.setId(String.valueOf(SnowflakeIdWorker.generateId()));
        jimuReportDictItemDao.insert(dictItem);
    }

    @Override
    public JimuReportDictItem getById(String id) {
        return jimuReportDictItemDao.get(id);
    }

    @Override
    public int updateById(JimuReportDictItem dictItem) {
        // Returns the DAO's result as an int.
        return jimuReportDictItemDao.update(dictItem);
    }

    @Override
    public void removeByIds(List<String> asList) {
        // Removes every id in the list with one DAO call.
        jimuReportDictItemDao.removeByIds(asList);
    }

    @Override
    public Integer removeById(String id) {
        return jimuReportDictItemDao.delete(id);
    }

    @Override
    public int count(JimuReportDictItem dictItem){
        return jimuReportDictItemDao.count(dictItem);
    }
}
