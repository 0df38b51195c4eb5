/*
 * Loads the records shown in a calendar view from the MongoDB collection named after the form
 * code. queryCalendarList parses the super-query and request parameters and loads the saved list
 * view configuration. It passes both to the list view service to get a Criteria, then projects
 * only the identity, creator, creation time, title and calendar date fields. Paging and sort order
 * are applied before the find, and each returned Document is wrapped in a DesignFormData tagged
 * with the form code. The bean is registered only when MongoDbCondition matches.
 */
package org.jeecg.modules.online.desform.datafactory.impl.mongo.view;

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
import org.jeecg.modules.online.desform.datafactory.condition.MongoDbCondition;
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
 * 日历视图数据查询
 *
 */
@Service("desformCalendarViewServiceMongoImpl")
@Conditional(MongoDbCondition.class)
public class DesformCalendarViewMongoImpl implements IDesformCalendarViewService {

    /**
     * Runs the final find against the collection whose name is the form code.
     */
    @Autowired
    private MongoTemplate mongoTemplate;
    /**
     * Lazy injection gives a proxy, so the real service is resolved on first call rather than at
     * startup.
     */
    @Autowired
    @Lazy
    IDesignFormService desformService;
    @Autowired
    @Lazy
    IDesignFormListViewService listViewService;

    @Override
    public List<DesignFormData> queryCalendarList(String desformCode, String superQueryParams,
        DesformExtentdParam extendsParams) {
        String username = extendsParams.getUsername();
        String listViewId = extendsParams.getListViewId();
        Map<String, String[]> queryParams = extendsParams.getParameterMap();
        DesignForm designForm = this.desformService.getByCode(desformCode);
        //step.1 查询条件
        DesformSuperQueryGroup sq = DesformQueryUtils.autoParseSuperQueryGroup(superQueryParams, queryParams);
        // The parser can yield null when nothing parses into a group; an empty group keeps the
        // later criteria call from receiving null.
        if(sq==null){
            sq = new DesformSuperQueryGroup();
        }

        //step.2 获取列表配置
        ListViewModel listViewModel = listViewService.queryListViewInfo(designForm, listViewId, username);
        // The model's field list is overwritten with every field of the form before it is handed
        // to criteria building.
        listViewModel.setFieldList(DesformQueryUtils.getAllFieldList(designForm));
        //构建查询条件
        Criteria criteriasGroup = listViewService.getQueryCriteriasGroup(username, designForm, sq, listViewModel, extendsParams);
        Query query;
        // A null Criteria means no filter, and an empty Query matches every document in the
        // collection.
        if (criteriasGroup != null) {
            query = new Query(criteriasGroup);
        } else {
            query = new Query();
        }

        CommonUtils.logInfo("MongoDB 查询条件: {}", query);

        //日历列表需要查询的字段
        Set<String> needFields = new HashSet<>();
        // These system fields are always projected so each record keeps its id and creator, and
        // the default create_time sort key stays present.
        needFields.add("_id");
        needFields.add("create_by");
        needFields.add("create_time");

        //标题字段
        if (oConvertUtils.isNotEmpty(listViewModel.getTitleField())) {
            needFields.add(listViewModel.getTitleField());
        }

        // A view may hold several calendar columns; each adds its begin and end fields, blank ones
        // are skipped, and the HashSet drops fields shared between columns.
        List<CalendarColumn> calendarList = listViewModel.getCalendarColumnList();
        if (!CollectionUtils.isEmpty(calendarList)) {
            for (CalendarColumn calendarColumn : calendarList) {
                if (oConvertUtils.isNotEmpty(calendarColumn.getBeginDateField())) {
                    needFields.add(calendarColumn.getBeginDateField());
                }
                if (oConvertUtils.isNotEmpty(calendarColumn.getEndDateField())) {
                    needFields.add(calendarColumn.getEndDateField());
                }
            }
        }
        // The projected field set is stored back on the parameters, so the caller can see which
        // fields the returned documents carry.
        extendsParams.setNeedFields(needFields);

        // Inclusion projection: returned documents hold only these keys.
        query.fields().include(needFields.toArray(new String[0]));
        CommonUtils.logInfo("MongoDB 查询字段 query: {}", query);

        //分页配置
        if (extendsParams.getPage() != null) {
            IPage page = extendsParams.getPage();
            // Page numbers start at 1: current 3 and size 20 give skip (3-1)*20 = 40 and limit 20;
            // the multiplication runs in long after the cast.
            int pageNum = (int) page.getCurrent();
            int pageSize = (int) page.getSize();
            query.skip((long) (pageNum - 1) * pageSize).limit(pageSize);
        }

        List<OrderItem> orders = listViewModel.getOrderList();
        // With no saved order, records come back newest first by create_time.
        if (CollectionUtils.isEmpty(orders)) {
            orders = new ArrayList<>();
            orders.add(OrderItem.desc("create_time"));
        }
        DesformQueryUtils.applyOrder(orders, query);

        List<Document> list = mongoTemplate.find(query, Document.class, desformCode);
        return list.stream().map(x -> new DesignFormData(desformCode, x)).collect(Collectors.toList());
    }
}
