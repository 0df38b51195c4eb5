/*
 * MyBatis-Plus service for CbaReporter records. It adds a put taking a CbaReporterVo and a lookup
 * by court id, subject id and name.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.CbaReporter;
import org.jeecg.modules.lehuo.vo.CbaReporterVo;

/**
 * <p>
 * 标注资源采访员表 服务类
 * </p>
 *
 */
public interface ICbaReporterService extends IService<CbaReporter> {

    void put(CbaReporterVo reporterVo);

    CbaReporter get(String courtId, String subjectId, String name);
}
