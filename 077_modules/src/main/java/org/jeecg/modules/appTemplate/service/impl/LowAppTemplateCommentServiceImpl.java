/*
 * Saves a comment and then recomputes its template's aggregates from all of that template's
 * comments: how many carry a rating, how many are likes, and the rounded average rating. These are
 * written back to the template row through the template mapper. The whole sequence runs in one
 * transaction, so a failure while updating the template also rolls back the comment.
 */
package org.jeecg.modules.appTemplate.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.appTemplate.constant.TemplateConstant;
import org.jeecg.modules.appTemplate.entity.LowAppTemplate;
import org.jeecg.modules.appTemplate.entity.LowAppTemplateComment;
import org.jeecg.modules.appTemplate.mapper.LowAppTemplateCommentMapper;
import org.jeecg.modules.appTemplate.mapper.LowAppTemplateMapper;
import org.jeecg.modules.appTemplate.service.ILowAppTemplateCommentService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: low_app_template_comment
 */
@Service
public class LowAppTemplateCommentServiceImpl extends ServiceImpl<LowAppTemplateCommentMapper, LowAppTemplateComment> implements ILowAppTemplateCommentService {

    @Autowired
    private LowAppTemplateMapper templateMapper;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveOrUpdateComment(LowAppTemplateComment lowAppTemplateComment) {
        // Must run before the counts so that the new or changed comment is included in them.
        this.saveOrUpdate(lowAppTemplateComment);

        Long count = this.baseMapper.selectCount(new LambdaQueryWrapper<LowAppTemplateComment>()
                .eq(LowAppTemplateComment::getTemplateId, lowAppTemplateComment.getTemplateId())
                .isNotNull(LowAppTemplateComment::getRate));

        Long likeCount = this.baseMapper.selectCount(new LambdaQueryWrapper<LowAppTemplateComment>()
                .eq(LowAppTemplateComment::getTemplateId, lowAppTemplateComment.getTemplateId())
                .eq(LowAppTemplateComment::getIzLike, TemplateConstant.LIKE_STATUS));

        Double average = this.baseMapper.selectAverageByTemplateId(lowAppTemplateComment.getTemplateId());

        // A fresh object carrying only the id and the three aggregates, so updateById writes just
        // those columns under MyBatis-Plus's default skip-null strategy.
        LowAppTemplate template = new LowAppTemplate();
        template.setId(lowAppTemplateComment.getTemplateId());
        template.setRateNum(count.intValue());
        // Math.round rounds half up: ratings 4 and 5 average 4.5 and store 5, while 4, 4 and 5
        // average 4.33 and store 4.
        template.setRate((int) Math.round(average));
        template.setLikeNum(likeCount.intValue());
        templateMapper.updateById(template);
    }
}
