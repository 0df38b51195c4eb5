/*
 * Adds a lookup of records by main id, through a custom mapper query, to the standard service
 * methods.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoPkTempLas;
import org.jeecg.modules.lehuo.mapper.LehuoPkTempLasMapper;
import org.jeecg.modules.lehuo.service.ILehuoPkTempLasService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LehuoPkTempLasServiceImpl extends ServiceImpl<LehuoPkTempLasMapper, LehuoPkTempLas> implements ILehuoPkTempLasService {
	
	/**
	 * Same mapper type as the base class, injected here to reach its selectByMainId query.
	 */
	@Autowired
	private LehuoPkTempLasMapper lehuoPkTempLasMapper;
	
	/**
	 * Returns whatever the mapper query yields for the main id, with no filtering or ordering
	 * added here.
	 */
	@Override
	public List<LehuoPkTempLas> selectByMainId(String mainId) {
		return lehuoPkTempLasMapper.selectByMainId(mainId);
	}
}
