package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.CbaFileImages;

/**
 * <p>
 * 文件图片 服务类
 * </p>
 *
 */
public interface ICbaFileImagesService extends IService<CbaFileImages> {

}
