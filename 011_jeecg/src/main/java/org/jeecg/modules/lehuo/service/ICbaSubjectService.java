package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.modules.lehuo.entity.CbaSubject;

/**
 * <p>
 * 标注标的表 服务类
 * </p>
 *
 */
public interface ICbaSubjectService extends IService<CbaSubject> {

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
     * addCbaSubject
     * @param cbaSubject
     */
    public void addCbaSubject(CbaSubject cbaSubject);

    /**
     * updateCbaSubject
     * @param cbaSubject
     */
    public void updateCbaSubject(CbaSubject cbaSubject) throws JeecgBootException;

    /**
     * deleteCbaSubject
     * @param id
     */
    public void deleteCbaSubject(String id) throws JeecgBootException;

    /**
     * queryTreeListNoPage
     * @param queryWrapper
     * @return
     */
    List<CbaSubject> queryTreeListNoPage(QueryWrapper<CbaSubject> queryWrapper);

    /**
     * 查询指定父ID下的所有子节点（递归查询所有层级）
     * @param pid 父节点ID
     * @return 所有子节点列表（扁平化，无层级关系）
     */
    List<CbaSubject> queryListAllChildren(String pid);
}
