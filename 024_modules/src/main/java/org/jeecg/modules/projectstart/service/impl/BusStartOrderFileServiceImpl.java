/*
 * Wraps the MyBatis-Plus base mapper for start-order attachment rows. It adds a bulk delete and a
 * list lookup, both keyed by a parent id and passed straight to custom mapper statements.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusStartOrderFile;
import org.jeecg.modules.projectstart.mapper.BusStartOrderFileMapper;
import org.jeecg.modules.projectstart.service.IBusStartOrderFileService;
import org.springframework.stereotype.Service;

/**
 * @Description: 项目启函附件表
 */
@Service
public class BusStartOrderFileServiceImpl extends ServiceImpl<BusStartOrderFileMapper, BusStartOrderFile> implements IBusStartOrderFileService {

	/**
	 * Delegates straight to the mapper's deleteByPid with no checks here, so whatever id is given,
	 * including null, reaches the mapper unchanged.
	 */
	@Override
	public void removeByPid(String startOrderId){
		baseMapper.deleteByPid(startOrderId);
	}

	/**
	 * Passes startOrderId unchanged to the mapper's queryByProjectId and returns that list as is.
	 */
	@Override
    public List<BusStartOrderFile> queryByProjectId(String startOrderId){
        return baseMapper.queryByProjectId(startOrderId);
    }
}
