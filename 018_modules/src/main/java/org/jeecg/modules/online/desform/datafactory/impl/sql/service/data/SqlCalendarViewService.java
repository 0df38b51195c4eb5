/*
 * Loads the records behind a calendar view of an online form stored in SQL. It resolves the form
 * by code, loads the user's list-view settings and narrows the visible fields. It then has the
 * data DAO turn the advanced-query string and request parameters into a wrapper plus a value map.
 * Finally it runs a paged or full query on DesignFormDataMapper. The resulting list is passed to
 * FormDataDelegate.saveFormDataList before being returned, and the Gantt service reuses this
 * method.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.data;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.source.SqlDataFactory;
import org.jeecg.modules.online.desform.datafactory.impl.sql.vo.SuperQuerySqlConditions;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformDataDao;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformViewDao;
import org.jeecg.modules.online.desform.datafactory.inter.service.IDesformCalendarViewService;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mapper.DesignFormDataMapper;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.FormDataDelegate;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Registered only when SqlDataFactory matches, under a name distinct from other
 * implementations of the interface.
 */
@Conditional(SqlDataFactory.class)
@Service("desformCalendarViewServiceSqlImpl")
public class SqlCalendarViewService implements IDesformCalendarViewService {

    /**
     * Each dependency is injected lazily, so it is resolved through a proxy on first call rather
     * than when the bean is created.
     */
    @Lazy
    @Autowired
    private IDesformDataDao dataDao;

    @Lazy
    @Autowired
    IDesformViewDao viewDao;

    @Lazy
    @Autowired
    private DesignFormDataMapper dataMapper;

    @Lazy
    @Autowired
    IDesignFormService desformService;

    @Lazy
    @Autowired
    IDesignFormListViewService listViewService;

    @Override
    public List<DesignFormData> queryCalendarList(String desformCode, String superQueryString, DesformExtentdParam extendParams) {
        String username = extendParams.getUsername();
        String listViewId = extendParams.getListViewId();

        Map<String, String[]> parameterMap = extendParams.getParameterMap();
        DesignForm designForm = desformService.getByCode(desformCode);

        // 构建自定义列表视图
        // 日历视图 基于列表视图 默认只展示5个字段
        ListViewModel listViewModel = listViewService.queryListViewInfo(designForm, listViewId, username);

        // With a title field set, only options for that field survive, so the view shows just the
        // title, or no field at all if no option matches. Without a title field, the list is cut
        // to its first five entries; for example, eight options give five.
        List<FieldOption> top5List = DesformQueryUtils.collectFieldOptions(designForm);
        //日历视图定制 仅展示标题字段
        String titleField = listViewModel.getTitleField();
        if (oConvertUtils.isNotEmpty(titleField)) {
            top5List.removeIf(item -> !titleField.equals(item.getField()));
        }
        if (top5List.size() > 5) {
            // subList returns a view over the collected list, and that view is what gets stored on
            // the view model.
            top5List = top5List.subList(0, 5);
        }
        listViewModel.setFieldList(top5List);

        DesformSuperQueryGroup superQueryGroup = DesformQueryUtils.autoParseSuperQueryGroup(superQueryString, parameterMap);
        // An empty group is substituted for null, so condition building always receives a group.
        if (superQueryGroup == null) {
            superQueryGroup = new DesformSuperQueryGroup();
        }
        // The cast requires the injected DAO to return SuperQuerySqlConditions; any other
        // condition type throws ClassCastException.
        SuperQuerySqlConditions sqConditions = (SuperQuerySqlConditions) dataDao.generateConditions(designForm, superQueryGroup, listViewModel, extendParams);
        QueryWrapper groupQueryWrapper = sqConditions.getQueryWrapper();
        Map<String, Object> valueMap = sqConditions.getValueMap();

        List<DesignFormData> dataList;
        IPage<?> pageParam = extendParams.getPage();
        // Paging happens only when a page parameter is given: its current page and size are copied
        // into a MyBatis-Plus Page. Without it, every matching row is returned.
        if (pageParam != null) {
            // 分页查询
            Page<DesignFormData> mpPage = new Page<>(pageParam.getCurrent(), pageParam.getSize());
            IPage<DesignFormData> pageList = dataMapper.selectPageBySuperQuery(mpPage, groupQueryWrapper, valueMap);
            dataList = pageList.getRecords();
        } else {
            dataList = dataMapper.selectListBySuperQuery(groupQueryWrapper, valueMap);
        }
        FormDataDelegate.saveFormDataList(dataList);
        return dataList;
    }
}
