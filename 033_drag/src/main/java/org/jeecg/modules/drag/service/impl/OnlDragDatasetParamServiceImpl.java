/*
 * Provides create, update, delete, single lookup and paged listing of data set parameter records.
 * Each method passes its argument directly to OnlDragDatasetParamDao, and pageList wraps the
 * MiniDaoPage the DAO returns in a DragPage.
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
public class OnlDragDatasetParamServiceImpl implements IOnlDragDatasetParamService {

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
        // Ids are deleted one DAO call at a time in list order, with no batch statement. An empty
        // list does nothing, and a null list throws on size().
        for (int i = 0; i < ids.size(); ++i) {
            //循环删除
            onlDragDatasetParamDao.deleteById(ids.get(i));
        }
    }

    @Override
    public OnlDragDatasetParam getById(String id) {
        return onlDragDatasetParamDao.get(id);
    }

    @Override
    public DragPage<OnlDragDatasetParam> pageList(OnlDragDatasetParam onlDragDatasetParam, Integer pageNo, Integer pageSize) {
        // The entity, pageNo and pageSize are passed to getAll unchanged. DragPage is built from
        // the MiniDaoPage that comes back.
        MiniDaoPage miniDaoPage = onlDragDatasetParamDao.getAll(onlDragDatasetParam, pageNo, pageSize);
        return new DragPage<>(miniDaoPage);
    }
}
