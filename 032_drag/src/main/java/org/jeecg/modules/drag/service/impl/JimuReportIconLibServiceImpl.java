/*
 * Reads and writes the big screens' icon library through JimuReportIconLibDao, each method ending
 * in a single DAO call. A single delete goes through the list delete, and paging wraps a name
 * filter in % signs before it queries.
 */
package org.jeecg.modules.drag.service.impl;

import java.util.Collections;
import java.util.List;

import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.dao.JimuReportIconLibDao;
import org.jeecg.modules.drag.entity.JimuReportIconLib;
import org.jeecg.modules.drag.service.IJimuReportIconLibService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The big screens' icon library.
 */
@Service("jimuReportIconLibServiceImpl")
public class JimuReportIconLibServiceImpl implements IJimuReportIconLibService {

    @Autowired
    private JimuReportIconLibDao jimuReportIconLibDao;

    @Override
    public void updateById(JimuReportIconLib jimuReportIconLib) {
        jimuReportIconLibDao.update(jimuReportIconLib);
    }

    @Override
    public void removeById(String id) {
        // One id becomes a one-element list, so single and batch deletes both run deleteByIds.
        removeByIds(Collections.singletonList(id));
    }

    @Override
    public void removeByIds(List<String> ids) {
        jimuReportIconLibDao.deleteByIds(ids);
    }

    @Override
    public JimuReportIconLib getById(String id) {
        return jimuReportIconLibDao.get(id);
    }

    @Override
    public void save(JimuReportIconLib jimuReportIconLib) {
        jimuReportIconLibDao.insert(jimuReportIconLib);
    }

    /** A name is searched as a part of the icons' names. */
    @Override
    public DragPage<JimuReportIconLib> pageList(JimuReportIconLib jimuReportIconLib, Integer pageNo, Integer pageSize) {
        if (jimuReportIconLib.getName() != null && !jimuReportIconLib.getName().isEmpty()) {
            // Rewrites the caller's object: name "bolt" becomes "%bolt%", and passing the same
            // object in again gives "%%bolt%%". A null or empty name leaves the filter unset.
            jimuReportIconLib.setName("%" + jimuReportIconLib.getName() + "%");
        }
        return new DragPage<>(jimuReportIconLibDao.getAll(jimuReportIconLib, pageNo, pageSize));
    }
}
