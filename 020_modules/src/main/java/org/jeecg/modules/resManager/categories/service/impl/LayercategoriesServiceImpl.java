/*
 * Spring service bean for the Layercategories contract. It inherits ServiceImpl, which runs each
 * generic IService operation through the injected LayercategoriesMapper, and it adds no methods of
 * its own.
 */
package org.jeecg.modules.resManager.categories.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.resManager.categories.entity.Layercategories;
import org.jeecg.modules.resManager.categories.mapper.LayercategoriesMapper;
import org.jeecg.modules.resManager.categories.service.ILayercategoriesService;
import org.springframework.stereotype.Service;

@Service
public class LayercategoriesServiceImpl extends ServiceImpl<LayercategoriesMapper, Layercategories> implements ILayercategoriesService {

}
