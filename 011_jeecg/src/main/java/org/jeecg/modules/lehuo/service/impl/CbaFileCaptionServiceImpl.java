/*
 * A service for caption rows that adds a bulk delete by video and a typed getById on top of
 * MyBatis-Plus CRUD.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.CbaFileCaption;
import org.jeecg.modules.lehuo.mapper.CbaFileCaptionMapper;
import org.jeecg.modules.lehuo.service.ICbaFileCaptionService;
import org.springframework.stereotype.Service;

@Service
public class CbaFileCaptionServiceImpl extends ServiceImpl<CbaFileCaptionMapper, CbaFileCaption> implements ICbaFileCaptionService {

    /** Removes every caption of the video. */
    @Override
    public void deleteByFileId(String fileId) {
        // The match is on the videoId column; a fileId with no captions deletes nothing.
        remove(new LambdaQueryWrapper<CbaFileCaption>().eq(CbaFileCaption::getVideoId, fileId));
    }

    @Override
    public CbaFileCaption getById(String id) {
        // Reads straight from the mapper by primary key and returns null when no row has that id.
        return baseMapper.selectById(id);
    }
}
