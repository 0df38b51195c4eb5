package org.jeecg.modules.jmreport.visual.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.jmreport.visual.entity.VisualMap;

/**
 * @Description: (VisualMap)表服务接口
 */
public interface IVisualMapService extends IService<VisualMap> {

    /**
     * Returns one page of VisualMap rows that match the wrapper's conditions. The page argument
     * sets the page number and size.
     */
    public IPage<VisualMap> queryListByPage(Page<VisualMap> page, QueryWrapper<VisualMap> queryWrapper);

    /** The map of this id (its GeoJSON is read by /data). */
    VisualMap selectById(String id);

    /** The map stored for the region code; one is saved with the code and name if there is none. */
    VisualMap querySaveByCode(String code, String name);
}
