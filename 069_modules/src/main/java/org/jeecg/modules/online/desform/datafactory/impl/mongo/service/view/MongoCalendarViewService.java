/*
 * Loads calendar-view records for a form from the MongoDB collection named by the form code. The
 * super-query string and request parameters are parsed into a group, the list-view configuration
 * is loaded, and listViewService turns both into criteria. The projection is limited to id,
 * creator, creation time, the title field and each calendar column's begin and end date fields.
 * Paging and sorting are applied next, and each returned Document is wrapped as DesignFormData. As
 * a side effect, the projected field set is written back into extendParams.
 */
package org.jeecg.modules.online.desform.datafactory.impl.mongo.service.view;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.OrderItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.source.MongoDataFactory;
import org.jeecg.modules.online.desform.datafactory.inter.service.IDesformCalendarViewService;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.CalendarColumn;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @Description 日历视图
 */
@Conditional(MongoDataFactory.class)
@Service("desformCalendarViewServiceMongoImpl")
public class MongoCalendarViewService implements IDesformCalendarViewService {

    @Autowired
    private MongoTemplate mongoTemplate;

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
        Map parameterMap = extendParams.getParameterMap();
        // The same desformCode both looks up the form here and names the Mongo collection queried
        // at the end.
        DesignForm designForm = desformService.getByCode(desformCode);
        DesformSuperQueryGroup superQueryGroup = DesformQueryUtils.autoParseSuperQueryGroup(superQueryString, parameterMap);
        // A null parse result becomes an empty group, so criteria building always gets a group
        // object.
        if (superQueryGroup == null) {
            superQueryGroup = new DesformSuperQueryGroup();
        }
        ListViewModel listViewModel = listViewService.queryListViewInfo(designForm, listViewId, username);
        List fieldList = DesformQueryUtils.collectFieldOptions(designForm);
        // The field options must be on the view model before it is passed to
        // getQueryCriteriasGroup below.
        listViewModel.setFieldList(fieldList);
        //获取查询条件构造器
        Criteria queryCriteriasGroup = listViewService.getQueryCriteriasGroup(username, designForm, superQueryGroup, listViewModel, extendParams);
        Query query;
        // Without criteria, the Query has no filter and matches every document in the collection.
        if (queryCriteriasGroup != null) {
            query = new Query(queryCriteriasGroup);
        } else {
            query = new Query();
        }
        CommonUtils.logInfo("MongoDB 查询条件: {}", query);

        // 设置查询字段
        Set<String> needFields = new HashSet<>();
        // 必须字段
        needFields.add("_id");
        needFields.add("create_by");
        needFields.add("create_time");
        // 标题字段
        if (oConvertUtils.isNotEmpty(listViewModel.getTitleField())) {
            needFields.add(listViewModel.getTitleField());
        }
        // 日期字段，开始日期和结束日期
        List<CalendarColumn> calendarColumnList = listViewModel.getCalendarColumnList();
        // Calendar columns are optional; each one adds only the date fields it actually names. The
        // HashSet drops a field that is shared by several columns or matches the title.
        if (!CollectionUtils.isEmpty(calendarColumnList)) {
            for (CalendarColumn calendarColumn : calendarColumnList) {
                if (oConvertUtils.isNotEmpty(calendarColumn.getBeginDateField())) {
                    needFields.add(calendarColumn.getBeginDateField());
                }
                if (oConvertUtils.isNotEmpty(calendarColumn.getEndDateField())) {
                    needFields.add(calendarColumn.getEndDateField());
                }
            }
        }
        // After this call extendParams carries the exact field set used in the projection.
        extendParams.setNeedFields(needFields);
        // Only these fields come back from Mongo; other form fields are absent from each Document.
        query.fields().include(needFields.toArray(new String[]{}));
        CommonUtils.logInfo("MongoDB 查询字段 query: {}", query);

        // 解析分页
        if (extendParams.getPage() != null) {
            IPage page = extendParams.getPage();
            int pageNo = (int) page.getCurrent();
            int pageSize = (int) page.getSize();
            // Casting to long before multiplying keeps large pages from overflowing int. For
            // example, page 3 with size 20 gives (3-1)*20 = 40 skipped, and page 1 skips 0.
            long skipCount = (long) (pageNo - 1) * pageSize;
            query.skip(skipCount).limit(pageSize);
        }

        // 设置排序条件
        List<OrderItem> orderList = listViewModel.getOrderList();
        // A view with no configured order falls back to newest first by create_time.
        if (CollectionUtils.isEmpty(orderList)) {
            orderList = new ArrayList<>();
            orderList.add(OrderItem.desc("create_time"));
        }
        DesformQueryUtils.applySortToQuery(orderList, query);

        // Results are read as raw Documents and each is paired with the form code.
        List<DesignFormData> calendarList = mongoTemplate.find(query, Document.class, desformCode)
                .stream()
                .map(c -> new DesignFormData(desformCode, c))
                .collect(Collectors.toList());

        return calendarList;
    }
}
