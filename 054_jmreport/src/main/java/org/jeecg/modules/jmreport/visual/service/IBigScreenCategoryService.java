package org.jeecg.modules.jmreport.visual.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.jmreport.visual.entity.BigScreenCategory;

/**
 * @Description: 大屏分类(BigScreenCategory)表服务接口
 */
public interface IBigScreenCategoryService extends IService<BigScreenCategory> {

}
