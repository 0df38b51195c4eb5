package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.CbaVideoChapter;

/**
 * @Description: 课程章节列表
 */
public interface ICbaVideoChapterService extends IService<CbaVideoChapter> {

}
