package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.CbaVideoChapter;
import org.jeecg.modules.lehuo.mapper.CbaVideoChapterMapper;
import org.jeecg.modules.lehuo.service.ICbaVideoChapterService;
import org.springframework.stereotype.Service;

/**
 * @Description: 章节
 */
@Service
public class CbaVideoChapterServiceImpl extends ServiceImpl<CbaVideoChapterMapper, CbaVideoChapter> implements ICbaVideoChapterService {

}
