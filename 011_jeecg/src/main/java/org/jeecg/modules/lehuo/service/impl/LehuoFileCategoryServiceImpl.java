package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.LehuoFileCategory;
import org.jeecg.modules.lehuo.mapper.LehuoFileCategoryMapper;
import org.jeecg.modules.lehuo.service.ILehuoFileCategoryService;
import org.springframework.stereotype.Service;

/**
 * @Description: 帖子分类标签
 */
@Service
public class LehuoFileCategoryServiceImpl extends ServiceImpl<LehuoFileCategoryMapper, LehuoFileCategory> implements ILehuoFileCategoryService {

}
