/*
 * Maintains links between a subject and a group of captions. addBatch stores one row per group
 * holding all of the group's caption ids. It skips the save when checkExist already finds a row
 * for the same subject whose group starts with the first caption. deleteByCaptions removes rows by
 * exact value match on the same column.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;
import java.util.stream.Collectors;

import org.jeecg.modules.lehuo.entity.CbaFileCaption;
import org.jeecg.modules.lehuo.entity.CbaSubjectCaption;
import org.jeecg.modules.lehuo.mapper.CbaSubjectCaptionMapper;
import org.jeecg.modules.lehuo.service.ICbaSubjectCaptionService;
import org.jeecg.modules.lehuo.vo.CbaSubjectCaptionVo;
import org.springframework.stereotype.Service;

/**
 * @Description: 角色字幕记录
 */
@Service
public class CbaSubjectCaptionServiceImpl extends ServiceImpl<CbaSubjectCaptionMapper, CbaSubjectCaption> implements ICbaSubjectCaptionService {

    /**
     * True when at least one row links the subject to a caption group that starts with this caption.
     */
    @Override
    public Boolean checkExist(String subjectId,String captionId){
        LambdaQueryWrapper<CbaSubjectCaption> wrapper = new LambdaQueryWrapper<>();
        // For caption "c1" this matches "c1" or any value starting with "c1,", such as "c1,c2",
        // but not "c10,c2", because the comma is part of the prefix.
        wrapper.and(w -> w.eq(CbaSubjectCaption::getCaptionIds, captionId)
                .or().likeRight(CbaSubjectCaption::getCaptionIds, captionId + ","));
        wrapper.eq(CbaSubjectCaption::getSubjectId, subjectId);
        Long count = this.count(wrapper);
        if(count>0){
            return true;
        }else{
            return false;
        }
    }
    @Override
    public void addBatch(CbaSubjectCaptionVo obj) {
        List<CbaFileCaption> captions = obj.getCaptions();
        if(ObjectUtil.isNotEmpty(captions)&&captions.size()>0){
            // The first caption supplies idx and is the only caption used in the duplicate check.
            CbaFileCaption caption = captions.get(0);
            List<String> captionIds = captions.stream().map(CbaFileCaption::getId).collect(Collectors.toList());
            CbaSubjectCaption subjectCaption = new CbaSubjectCaption();
            subjectCaption.setCaptionIds(captionIds);
            subjectCaption.setSubjectId(obj.getSubject().getId());
            subjectCaption.setCaptionText(obj.getCaptionText());
            subjectCaption.setFileId(obj.getFile().getId());
            subjectCaption.setIdx(caption.getIdx());
            // Because only the subject and the first caption id are checked, a group "c1,c3" is
            // not saved when "c1,c2" already exists for that subject.
            if(!checkExist(obj.getSubject().getId(),caption.getId())){
                this.save(subjectCaption);
            }
        }
    }

    /**
     * Removes this subject's rows whose captionIds value equals any one of the given caption ids,
     * or the whole group of them as addBatch stores it. Null or empty captions remove nothing.
     */
    @Override
    public void deleteByCaptions(CbaSubjectCaptionVo obj){
        List<CbaFileCaption> captions = obj.getCaptions();
        if(ObjectUtil.isNotEmpty(captions)&&captions.size()>0){
            List<String> captionIds = captions.stream().map(CbaFileCaption::getId).collect(Collectors.toList());
            LambdaQueryWrapper<CbaSubjectCaption> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(CbaSubjectCaption::getSubjectId, obj.getSubject().getId());
            // For captions c1 and c2 this matches the values "c1", "c2" and "c1,c2", but not
            // "c2,c1" or "c1,c2,c3".
            wrapper.and(w -> w.in(CbaSubjectCaption::getCaptionIds, captionIds)
                    .or().eq(CbaSubjectCaption::getCaptionIds, String.join(",", captionIds)));
            this.remove(wrapper);
        }
    }
}
