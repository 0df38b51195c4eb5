/*
 * Service contract for the portal's index pages. Parameterless methods return fixed content,
 * id-based methods return a single item, and paged lists take a PageReq. Write methods handle
 * enrollment and job postings. Every method returns a Result whose payload type is left open.
 */
package org.jeecg.job.service;

import org.jeecg.common.api.vo.Result;
import org.jeecg.job.req.EnrollReq;
import org.jeecg.job.req.PageReq;
import org.jeecg.modules.jobRelease.entity.JobRelease;

/**
 * A userId is passed only with the enrollment and job-posting writes, the posted-jobs list and
 * activity details; the other queries take no user. Saving and editing a posting both take the
 * whole JobRelease entity.
 */
public interface BinYuanIndexService {

    /**
     * 酒店介绍
     */
    Result<?> findAgree();

    /**
     * 城市营销
     */
    Result<?> cityMarketing();

    /**
     * 影视制作
     */
    Result<?> moviesMake();

    /**
     * 通知公告
     */
    Result<?> informFindById(String id);

    /**
     * 活动中心
     */
    Result<?> activityFindById(String userId, String id);

    /**
     * 政策法规
     */
    Result<?> knowledge(PageReq pageReq);

    /**
     * 通知公告
     */
    Result<?> information(PageReq pageReq);

    /**
     * 活动中心
     */
    Result<?> activity(PageReq pageReq);

    /**
     * 学习培训
     */
    Result<?> study(PageReq pageReq);

    /**
     * 报名
     */
    Result<?> saveEnroll(String userId, EnrollReq enrollReq);

    /**
     * 发布招聘
     */
    Result<?> saveJobRelease(String userId, JobRelease jobRelease);

    /**
     * 修改招聘
     */
    Result<?> editJobRelease(String userId, JobRelease jobRelease);

    /**
     * 我发布的招聘
     */
    Result<?> jobReleaseList(String userId, PageReq pageReq);
}
