/*
 * Spring service that creates, updates, deletes, looks up and pages dataset parameter rows, each
 * method delegating to the parameter DAO with no state or validation of its own.
 */
package org.jeecg.modules.drag.service.impl;

import java.util.List;

import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.dao.OnlDragDatasetParamDao;
import org.jeecg.modules.drag.entity.OnlDragDatasetParam;
import org.jeecg.modules.drag.service.IOnlDragDatasetParamService;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("onlDragDatasetParamServiceImpl")
public class DatasetParamServiceImpl implements IOnlDragDatasetParamService {
    @Autowired
    private OnlDragDatasetParamDao onlDragDatasetParamDao;

    @Override
    public void save(OnlDragDatasetParam onlDragDatasetParam) {
        onlDragDatasetParamDao.insert(onlDragDatasetParam);
    }

    @Override
    public void updateById(OnlDragDatasetParam onlDragDatasetParam) {
        onlDragDatasetParamDao.update(onlDragDatasetParam);
    }

    @Override
    public void removeById(String id) {
        onlDragDatasetParamDao.deleteById(id);
    }

    @Override
    public void removeByIds(List<String> ids) {
        // Each id is deleted with its own DAO call, in list order; an empty list deletes nothing.
        for (int i = 0; i < ids.size(); i++) {
            this.onlDragDatasetParamDao.deleteById(ids.get(i));
        }
    }

    @Override
    public OnlDragDatasetParam getById(String id) {
        return onlDragDatasetParamDao.get(id);
    }

    @Override
    public DragPage<OnlDragDatasetParam> pageList(OnlDragDatasetParam onlDragDatasetParam, Integer pageNo, Integer pageSize) {
        // pageNo and pageSize go unchanged to the DAO, which filters by the fields of the given
        // entity. The MiniDaoPage result is then wrapped in the module's DragPage type, which is
        // what callers receive.
        MiniDaoPage<OnlDragDatasetParam> list = onlDragDatasetParamDao.getAll(onlDragDatasetParam,pageNo,pageSize);
        DragPage<OnlDragDatasetParam> pageList = new org.jeecg.modules.drag.config.page.DragPage<>(list);
        return pageList;
    }
}
