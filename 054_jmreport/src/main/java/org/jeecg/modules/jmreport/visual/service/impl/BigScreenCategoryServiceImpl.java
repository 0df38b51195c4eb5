package org.jeecg.modules.jmreport.visual.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.jmreport.visual.entity.BigScreenCategory;
import org.jeecg.modules.jmreport.visual.mapper.BigScreenCategoryMapper;
import org.jeecg.modules.jmreport.visual.service.IBigScreenCategoryService;
import org.springframework.stereotype.Service;

/**
 * @Description: 大屏分类(BigScreenCategory)表服务实现类
 */
@Service
public class BigScreenCategoryServiceImpl extends ServiceImpl<BigScreenCategoryMapper, BigScreenCategory> implements IBigScreenCategoryService {

}
