package org.jeecg.modules.resManager.catalog.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.common.system.vo.SelectTreeModel;
import org.jeecg.modules.resManager.catalog.entity.Rescatalog;

/** 资源目录 */
public interface RescatalogMapper extends BaseMapper<Rescatalog> {

    List<SelectTreeModel> queryListByPid(@Param("pid") String pid);

    /** How many of the user's roles may see the catalog. */
    int queryCountByUsername(@Param("username") String username, @Param("resId") String resId);

    /** Moves the layers numbered from subLayerId on one up, to free that number. */
    void subLayerIdAdditive(@Param("subLayerId") int subLayerId);

    /** Moves the layers numbered above subLayerId one down, to close the gap. */
    void subLayerIdDecrement(@Param("subLayerId") int subLayerId);
}
