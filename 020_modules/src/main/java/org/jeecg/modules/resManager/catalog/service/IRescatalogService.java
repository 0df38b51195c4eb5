package org.jeecg.modules.resManager.catalog.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.common.system.vo.SelectTreeModel;
import org.jeecg.modules.resManager.catalog.entity.Rescatalog;

/** 资源目录: a tree whose nodes keep a hasChild flag in step with their children. */
public interface IRescatalogService extends IService<Rescatalog> {

    String ROOT_PID_VALUE = "0";
    String HASCHILD = "1";
    String NOCHILD = "0";

    void addRescatalog(Rescatalog rescatalog);

    void updateRescatalog(Rescatalog rescatalog);

    /** Deletes the node with all nodes below it. */
    void deleteRescatalog(String id);

    /** The matching nodes together with their ancestors, so that the tree can be drawn. */
    List<Rescatalog> queryTreeListNoPage(QueryWrapper<Rescatalog> queryWrapper);

    /** The nodes under the node pcode (the root level when pcode is empty). */
    List<SelectTreeModel> queryListByCode(String pcode);

    List<SelectTreeModel> queryListByPid(String pid);

    int queryCountByUsername(String username, String resId);

    void subLayerIdAdditive(int subLayerId);

    void subLayerIdDecrement(int subLayerId);
}
