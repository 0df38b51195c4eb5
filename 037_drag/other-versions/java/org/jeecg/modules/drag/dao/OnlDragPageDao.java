package org.jeecg.modules.drag.dao;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;

import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/** 
 *  @description 拖拽功能 Dao接口
*/
@Repository
public interface OnlDragPageDao {

	/**
	 * 根据主键获取实体对象
	 * @return 实体对象
	 */
    @Sql("SELECT * FROM onl_drag_page WHERE ID = :id")
	OnlDragPage get(@Param("id") String id);

    /**
     * 根据主键获取实体对象(只含有ID,名称,访问量)
     * @return 实体对象
     */
    @Sql("SELECT id,name,visits_num FROM onl_drag_page WHERE ID = :id")
    OnlDragPage getByIdForVisitsNum(@Param("id") String id);
    
    /**
     * 更新实体对象
     * @param onlDragPage
     * @return
     */
    int update(@Param("onlDragPage") OnlDragPage onlDragPage);

    /**
     * 插入 OnlDragPage 对象
     * @param onlDragPage 待插入对象
     */
    void insert(@Param("onlDragPage") OnlDragPage onlDragPage);

	/**
	 * 获取分页数据
	 * @param onlDragPage
	 * @return
	 */
    @ResultType(OnlDragPage.class)
    MiniDaoPage<OnlDragPage> getAll(@Param("onlDragPage") OnlDragPage onlDragPage, @Param("page") int page, @Param("rows") int rows);

	/**
	 * 删除对象
	 * @param id 对象ID
	 */
    @Sql("DELETE from onl_drag_page WHERE ID = :id")
    void deleteById(@Param("id") String id);

    /**
     * 根据ID查询
     * 忽略租户拦截
     * @param id
     * @return
     */
    @InterceptorIgnore(tenantLine = "true")
    @Sql("SELECT * FROM onl_drag_page WHERE ID = :id")
    OnlDragPage getById(@Param("id") String id);
    
    /**
     * 获取拖拽设计器数量
     * @return
     */
    Integer count();
    
    /**
     * 更新访问数量
     * @param onlDragPage
     */
    @Sql("UPDATE onl_drag_page SET VISITS_NUM = :onlDragPage.visitsNum WHERE ID = :onlDragPage.id")
    void updateVisitsNum(@Param("onlDragPage") OnlDragPage onlDragPage);
}
