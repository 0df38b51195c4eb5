package org.jeecg.modules.jobHouseClass.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.jobHouseClass.entity.JobHouseClass;

/** 租房分类: a tree whose nodes keep a hasChild flag in step with their children. */
public interface IJobHouseClassService extends IService<JobHouseClass> {

    String ROOT_PID_VALUE = "0";
    String HASCHILD = "1";
    String NOCHILD = "0";

    void addJobHouseClass(JobHouseClass jobHouseClass);

    void updateJobHouseClass(JobHouseClass jobHouseClass);

    /** Deletes the node with all nodes below it. */
    void deleteJobHouseClass(String id);

    /** The matching nodes together with their ancestors, so that the tree can be drawn. */
    List<JobHouseClass> queryTreeListNoPage(QueryWrapper<JobHouseClass> queryWrapper);
}
