/*
 * MyBatis-Plus service for CbaSubjectCaption records. It adds batch add and delete operations
 * taking a CbaSubjectCaptionVo, plus an existence check on a subject id and caption id pair.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.CbaSubjectCaption;
import org.jeecg.modules.lehuo.vo.CbaSubjectCaptionVo;

/**
 * <p>
 * 标注标的类型文件关系表 服务类
 * </p>
 *
 */
public interface ICbaSubjectCaptionService extends IService<CbaSubjectCaption> {

    void addBatch(CbaSubjectCaptionVo subjectCaptionVo);

    void deleteByCaptions(CbaSubjectCaptionVo subjectCaptionVo);

    Boolean checkExist(String subjectId, String captionId);

}
