/*
 * Stores reporter relations as the cross product of the reporters, listeners and actions in one
 * request, and links every subject involved to the same caption group. put builds the relation
 * rows in memory. Within one transaction it then saves the subject-caption rows before the
 * relation rows. get returns the first relation that matches a reporter, a listener and a
 * caption-id value exactly.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.modules.lehuo.entity.CbaFileCaption;
import org.jeecg.modules.lehuo.entity.CbaReporter;
import org.jeecg.modules.lehuo.entity.CbaSubjectCaption;
import org.jeecg.modules.lehuo.mapper.CbaReporterMapper;
import org.jeecg.modules.lehuo.service.ICbaFileCaptionService;
import org.jeecg.modules.lehuo.service.ICbaReporterService;
import org.jeecg.modules.lehuo.service.ICbaSubjectCaptionService;
import org.jeecg.modules.lehuo.vo.CbaReporterVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 角色关系（三元素）
 */
@Service
public class CbaReporterServiceImpl extends ServiceImpl<CbaReporterMapper, CbaReporter> implements ICbaReporterService {

    @Autowired
    ICbaFileCaptionService cbaFileCaptionService;

    @Autowired
    ICbaSubjectCaptionService cbaSubjectCaptionService;

    /**
     * Both saveBatch calls run in this transaction, so a runtime exception in either rolls back
     * both.
     */
    @Override
    @Transactional
    public void put(CbaReporterVo param) {
        List<CbaReporter> list = new ArrayList<>();
        Date createTime = DateUtil.date();
        // One row is created per reporter, listener and action combination: 2 reporters, 1
        // listener and 3 actions give 6 rows. An empty list among the three gives no rows, and the
        // guard below then saves nothing.
        for (String reporter : param.getReporter()) {
            for (String listener : param.getListener()) {
                for (String action : param.getAction()) {
                    // Only the first caption supplies the start time and video id, so captions
                    // needs at least one element.
                    CbaFileCaption caption = param.getCaptions().get(0);
                    CbaReporter item = new CbaReporter();
                    item.setCreateTime(createTime);
                    item.setReporter(reporter);
                    item.setListener(listener);
                    item.setMessenger(param.getMessenger());
                    item.setAction(action);
                    item.setDescription(param.getDescription());
                    item.setContent(param.getContent());
                    item.setCaptionIds(param.getCaptionIds());
                    item.setCaptionText(param.getCaptionText());
                    item.setCaptionStartTime(caption.getStartTime());
                    item.setVideoId(caption.getVideoId());
                    // event and related are copied only when non-empty; otherwise the fields keep
                    // their default.
                    if (ObjectUtil.isNotEmpty(param.getEvent()) && param.getEvent().size() > 0) {
                        item.setEvent(param.getEvent());
                    }
                    if (ObjectUtil.isNotEmpty(param.getRelated()) && param.getRelated().size() > 0) {
                        item.setRelated(param.getRelated());
                    }
                    list.add(item);
                }
            }
        }
        if (ObjectUtil.isNotEmpty(list) && list.size() > 0) {
            // Reporters, actions, listeners, event, related and then the messenger are gathered
            // without removing duplicates. An id used in two roles therefore gets two
            // subject-caption rows. For example, reporter A, listener B, action C, empty event and
            // related, and messenger M give 4 rows.
            List<String> subjectIds = new ArrayList<>();
            subjectIds.addAll(param.getReporter());
            subjectIds.addAll(param.getAction());
            subjectIds.addAll(param.getListener());
            // Here event and related must be non-null lists, since addAll is called on them
            // directly.
            subjectIds.addAll(param.getEvent());
            subjectIds.addAll(param.getRelated());
            if (StringUtils.isNotEmpty(param.getMessenger())) {
                subjectIds.add(param.getMessenger());
            }
            List<CbaSubjectCaption> listSubjectCaption = new ArrayList<>();
            CbaFileCaption caption = param.getCaptions().get(0);
            for (String subjectId : subjectIds) {
                CbaSubjectCaption subjectCaption = new CbaSubjectCaption();
                subjectCaption.setCreateTime(createTime);
                subjectCaption.setSubjectId(subjectId);
                subjectCaption.setCaptionIds(param.getCaptionIds());
                subjectCaption.setCaptionText(param.getCaptionText());
                // The subject link points at the first caption's video id and carries its idx.
                subjectCaption.setFileId(caption.getVideoId());
                subjectCaption.setIdx(caption.getIdx());
                listSubjectCaption.add(subjectCaption);
            }
            cbaSubjectCaptionService.saveBatch(listSubjectCaption);
            this.saveBatch(list);
        }
    }

    @Override
    public CbaReporter get(String reporter, String listener, String captionIds) {
        LambdaQueryWrapper<CbaReporter> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(CbaReporter::getReporter, reporter);
        wrapper.eq(CbaReporter::getListener, listener);
        wrapper.eq(CbaReporter::getCaptionIds, captionIds);
        List<CbaReporter> list = this.list(wrapper);
        // When several rows match, the first one the query returns is used; no match gives null.
        if (ObjectUtil.isNotEmpty(list) && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }
}
