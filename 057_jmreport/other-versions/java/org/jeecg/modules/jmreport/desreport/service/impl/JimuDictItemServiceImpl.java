/*
 * Serves dictionary items by passing each call straight to the injected item DAO. It adds two
 * steps of its own: save stamps a fresh snowflake id before inserting, and the paged query wraps
 * the DAO's page result into a JmPage. No state is kept between calls apart from the DAO
 * reference.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.dao.JimuReportDictItemDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDictItem;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictItemService;
import org.jeecg.modules.jmreport.desreport.util.PageConverter;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("jimuDictItemServiceImpl")
public class JimuDictItemServiceImpl implements IJimuReportDictItemService {
    @Autowired
    private JimuReportDictItemDao jimuReportDictItemDao;

    @Override
    public List<JimuReportDictItem> selectItemsByMainId(String mainId) {
        // Returns whatever rows the DAO finds for the parent dictionary id; no filtering or
        // sorting is applied here.
        return jimuReportDictItemDao.selectItemsByMainId(mainId);
    }

    /**
     * @Description:  列表查询分页
     * @param dictItem
     * @param pageNo
     * @param pageSize
     */
    @Override
    public JmPage<JimuReportDictItem> queryPageList(JimuReportDictItem dictItem, Integer pageNo, Integer pageSize) {
        // PageConverter turns the DAO's page result into a JmPage, and the unchecked cast fixes
        // its element type to JimuReportDictItem.
        return (JmPage<JimuReportDictItem>) PageConverter.toJmPage(jimuReportDictItemDao.getAll(dictItem,pageNo,pageSize));
    }

    /**
     * @Description:  保存
     */
    @Override
    public void save(JimuReportDictItem reportDictItem) {
        //通过雪花算法生成主键ID
        reportDictItem.setId(String.valueOf(SnowflakeIdWorker.generateId()));
        // The caller's id has already been replaced, so this method cannot be used to update an
        // existing item.
        this.jimuReportDictItemDao.insert(reportDictItem);
    }

    /**
     * @Description:  根据id查询
     * @param id
     */
    @Override
    public JimuReportDictItem getById(String id) {
        return this.jimuReportDictItemDao.get(id);
    }

    @Override
    public int updateById(JimuReportDictItem reportDictItem) {
        return this.jimuReportDictItemDao.update(reportDictItem);
    }

    @Override
    public void removeByIds(List<String> asList) {
        jimuReportDictItemDao.removeByIds(asList);
    }

    @Override
    public Integer removeById(String id) {
        return jimuReportDictItemDao.delete(id);
    }

	@Override
	public int count(JimuReportDictItem query) {
		return this.jimuReportDictItemDao.count(query);
	}


}
