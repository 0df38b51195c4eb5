/*
 * Provides the VisualMap service: paged listing and lookup by id pass straight to the mapper and
 * base service, while querySaveByCode returns the stored map for a region code and inserts one on
 * first request.
 */
package org.jeecg.modules.jmreport.visual.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.jmreport.visual.entity.VisualMap;
import org.jeecg.modules.jmreport.visual.mapper.VisualMapMapper;
import org.jeecg.modules.jmreport.visual.service.IVisualMapService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: (VisualMap)表服务实现类
 */
@Service
public class VisualMapServiceImpl extends ServiceImpl<VisualMapMapper, VisualMap> implements IVisualMapService {

    /**
     * Used only for the custom paged query; the inherited CRUD methods go through ServiceImpl.
     */
    @Autowired
    private VisualMapMapper visualMapMapper;

    @Override
    public IPage<VisualMap> queryListByPage(Page<VisualMap> page, QueryWrapper<VisualMap> queryWrapper) {
        return visualMapMapper.queryListByPage(page,queryWrapper);
    }

    @Override
    public VisualMap selectById(String id) {
        // Delegates to the inherited getById, so a missing id yields null.
        return getById(id);
    }

    /**
     * Rolls back on any exception, so a failed save leaves no half-written row behind.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public VisualMap querySaveByCode(String code, String name) {
        // Only rows with delete flag "0" count, and "limit 1" keeps getOne to a single row even
        // when several share the code.
        VisualMap visualMap = getOne(new LambdaQueryWrapper<VisualMap>().eq(VisualMap::getCode, code)
                .eq(VisualMap::getDelFlag, "0").last("limit 1"));
        // The name is used only when a new row is created; an existing row keeps its stored name.
        if (visualMap == null) {
            visualMap = new VisualMap();
            visualMap.setCode(code);
            visualMap.setName(name);
            visualMap.setDelFlag("0");
            visualMap.setCreateTime(new java.util.Date());
            save(visualMap);
        }
        return visualMap;
    }
}
