package org.jeecg.modules.jmreport.desreport.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportCategory;
import org.jeecg.modules.jmreport.desreport.model.JmMoVeFilesVo;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.TreeModel;

public interface IJimuReportCategoryService {

    /**
     * 查询分组
     * @param reportCategory
     * @return
     */
    List<TreeModel> queryList(JimuReportCategory reportCategory);

    /**
     * 保存文件夹
     * @param reportCategory
     */
    void save(JimuReportCategory reportCategory);

    /**
     * 修改文件夹
     * @param reportCategory
     */
    void updateById(JimuReportCategory reportCategory,String formParentId);

    /**
     * 修改删除状态
     *
     * @param delFlag
     * @param id
     */
    JimuReportCategory updateDelFlag(Integer delFlag,String id);

    /**
     * 查询文件夹
     * @param id
     * @return
     */
    JimuReportCategory getById(String id);

    /**
     * 彻底删除该文件夹及其下的子文件夹和关联的报表
     *
     * @param id
     */
    void completelyDeleteById(String id);

    /*
     * 查询回收站数据
     */
    Result<JmPage<JimuReport>> queryRecycleBin(String type, String searchText, HttpServletRequest req, Integer pageNo, Integer pageSize);

    /**
     * 修改文件的type值
     * @param jimuReport
     */
    void updateJmTypeByCategoryId(JimuReport jimuReport);

    /**
     * 移动文件或文件夹
     * @param jmMoVeFilesVo
     */
    void batchMoveFilesAndFolder(JmMoVeFilesVo jmMoVeFilesVo);

    /**
     * 获取同级目录中的最小sortNo的值
     * @param parentId
     * @return
     */
    public Integer getMinSortByParentId(String parentId, String categoryId);

    /**
     * 文件夹排序
     * @param jsonObject
     */
    void folderSort(JSONObject jsonObject);

    /**
     * 查询分类及其子分类下的报表数量
     * @param categoryId
     * @return
     */
    public Long queryReportCount(String categoryId);
}
