/*
 * Service for BusDict records with no methods of its own. Every operation it offers is the generic
 * CRUD inherited from MyBatis-Plus ServiceImpl over BusDictMapper.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.projectstart.entity.BusDict;
import org.jeecg.modules.projectstart.mapper.BusDictMapper;
import org.jeecg.modules.projectstart.service.IBusDictService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BusDictServiceImpl extends ServiceImpl<BusDictMapper, BusDict> implements IBusDictService {
	private static final Logger log = LoggerFactory.getLogger(BusDictServiceImpl.class);
}
