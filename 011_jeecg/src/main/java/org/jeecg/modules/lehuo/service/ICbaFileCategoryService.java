package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.modules.lehuo.entity.CbaFileCategory;

/**
 * <p>
 * 标注文件分类表 服务类
 * </p>
 *
 */
public interface ICbaFileCategoryService extends IService<CbaFileCategory> {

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
     * addCbaFileCategory
     * @param cbaFileCategory
     */
    public void addCbaFileCategory(CbaFileCategory cbaFileCategory);
    
    /**
     * updateCbaFileCategory
     * @param cbaFileCategory
     */
    public void updateCbaFileCategory(CbaFileCategory cbaFileCategory) throws JeecgBootException;
    
    /**
     * deleteCbaFileCategory
     * @param id
     */
    public void deleteCbaFileCategory(String id) throws JeecgBootException;

	/**
	 * queryTreeListNoPage
	 * @param queryWrapper
	 * @return
	 */
	List<CbaFileCategory> queryTreeListNoPage(QueryWrapper<CbaFileCategory> queryWrapper);
}
