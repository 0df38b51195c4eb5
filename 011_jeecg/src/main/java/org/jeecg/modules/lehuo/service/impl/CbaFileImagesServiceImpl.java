/*
 * A Spring service for CbaFileImages rows that declares no methods of its own; its CRUD calls are
 * inherited from MyBatis-Plus ServiceImpl through CbaFileImagesMapper.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.CbaFileImages;
import org.jeecg.modules.lehuo.mapper.CbaFileImagesMapper;
import org.jeecg.modules.lehuo.service.ICbaFileImagesService;
import org.springframework.stereotype.Service;

@Service
public class CbaFileImagesServiceImpl extends ServiceImpl<CbaFileImagesMapper, CbaFileImages> implements ICbaFileImagesService {

}
