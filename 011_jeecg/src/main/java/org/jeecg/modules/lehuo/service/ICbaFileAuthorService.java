package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.CbaFileAuthor;

/**
 * <p>
 * 文件作者表 服务类
 * </p>
 *
 */
public interface ICbaFileAuthorService extends IService<CbaFileAuthor> {
}
