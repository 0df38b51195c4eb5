package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.modules.lehuo.entity.CbaAnalysisWordsLevel;

/**
 * @Description: 字词分级管理
 */
public interface ICbaAnalysisWordsLevelService extends IService<CbaAnalysisWordsLevel> {

    /**
     * 根节点父ID的值
     */
    public static final String ROOT_PID_VALUE = "0";

    /**
     * 树节点有子节点状态值
     */
    public static final String HASCHILD = "1";

    /**
     * 树节点无子节点状态值
     */
    public static final String NOCHILD = "0";

    /**
     * addCbaAnalysisWordsLevel
     * @param cbaAnalysisWordsLevel
     */
    public void addCbaAnalysisWordsLevel(CbaAnalysisWordsLevel cbaAnalysisWordsLevel);

    /**
     * updateCbaAnalysisWordsLevel
     * @param cbaAnalysisWordsLevel
     */
    public void updateCbaAnalysisWordsLevel(CbaAnalysisWordsLevel cbaAnalysisWordsLevel) throws JeecgBootException;

    /**
     * deleteCbaAnalysisWordsLevel
     * @param id
     */
    public void deleteCbaAnalysisWordsLevel(String id) throws JeecgBootException;

    /**
     * queryTreeListNoPage
     * @param queryWrapper
     * @return
     */
    List<CbaAnalysisWordsLevel> queryTreeListNoPage(QueryWrapper<CbaAnalysisWordsLevel> queryWrapper);

}
