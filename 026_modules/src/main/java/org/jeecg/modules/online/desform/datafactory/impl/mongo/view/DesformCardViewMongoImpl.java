/*
 * Builds grouped card lists for a form stored in MongoDB. It loads the saved list view, fetches
 * the distinct values of the view's card group field through viewDao, and has the base class turn
 * them into one CardData per group. It then prepares one shared field projection and runs a
 * separate query for each card. Each query adds that card's group value as an extra filter,
 * applies the view's sort and the requested page, and stores the results in the card. The bean is
 * registered only when the MongoDataFactory condition matches.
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
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.modules.online.desform.datafactory.source.MongoDataFactory;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformViewDao;
import org.jeecg.modules.online.desform.datafactory.inter.service.base.AbstractCardViewService;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.CardColumn;
import org.jeecg.modules.online.desform.mongo.model.CardData;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformFieldOptions;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesformWidgetUtil;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.params.DesformCardExtendParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 卡片列表数据查询
 *
 */
@Service("desformCardViewServiceMongoImpl")
@Conditional(MongoDataFactory.class)
public class DesformCardViewMongoImpl extends AbstractCardViewService {

    /**
     * Runs one find per card against the collection named by the form code.
     */
    @Autowired
    private MongoTemplate mongoTemplate;
    @Lazy
    @Autowired
    private IOnlineBaseExtApi onlineBaseExtAPI;

    /**
     * The shared services go to AbstractCardViewService, which exposes the designFormService,
     * listViewService and viewDao fields used below.
     */
    @Autowired
    public DesformCardViewMongoImpl(IDesignFormService designFormService, IDesignFormListViewService listViewService,
        IDesformViewDao viewDao, ISysBaseAPI sysBaseApi) {
        super(designFormService, listViewService, viewDao, sysBaseApi);
    }

    @Override
    public List<CardData> queryCardList(String desformCode, String superQueryParams,
        DesformCardExtendParam extendsParams) {
        String username = extendsParams.getUsername();
        String listViewId = extendsParams.getListViewId();
        Map<String, String[]> queryParams = extendsParams.getParameterMap();
        DesignForm designForm = this.designFormService.getByCode(desformCode);

        // The view is loaded first because its card group field decides how records are split into
        // cards.
        ListViewModel listViewModel = listViewService.queryListViewInfo(designForm, listViewId, username);
        //step.2 获取分类分组数据
        String cardGroupField = listViewModel.getCardGroupField();
        // Group types from the request are passed through so the DAO can shape the group values it
        // returns.
        List groupDatas =
            viewDao.getGroupData(designForm, cardGroupField, username, listViewModel, null, extendsParams.getGroupTypes());
        FieldOption fieldOption = DesformFieldOptions.findFieldOption(cardGroupField, designForm);
        // Without a field option for the group field, cards cannot be built, so the call fails
        // with "grouping field configuration not found".
        if (fieldOption == null) {
            throw new JeecgBootException("未找到分组字段配置");
        }
        List<CardData> cardDataList = super.buildCardList(groupDatas, fieldOption);

        // Parsed once and reused for every card; null becomes an empty group so criteria building
        // always gets an object.
        DesformSuperQueryGroup sq = DesformQueryUtils.autoParseSuperQueryGroup(superQueryParams, queryParams);
        if (sq == null) {
            sq = new DesformSuperQueryGroup();
        }

        // The field list here comes from collectFieldOptions, not getAllFieldList as in the other
        // views.
        listViewModel.setFieldList(DesformQueryUtils.collectFieldOptions(designForm));

        // When the base class yields no cards (null or empty), that value is returned as is and no
        // data query runs.
        if(CollectionUtils.isEmpty(cardDataList)){
            return cardDataList;
        }

        //查询字段字段 同一个用户 同一个列表只需要初始化一次查询字段
        Set<String> needFields = new HashSet<>();
        needFields.add("_id");
        needFields.add("create_by");
        needFields.add("create_time");
        // The title field is added without an emptiness check, unlike the visibility check on the
        // columns below.
        needFields.add(listViewModel.getTitleField());
        List<CardColumn> columnList = listViewModel.getCardColumnList();
        if (!CollectionUtils.isEmpty(columnList)) {
            for (CardColumn column:columnList) {
                // Only columns marked as shown are projected.
                if (column.getShow()) {
                    needFields.add(column.getField());
                }
            }
        }
        //字段 key 替换为对应的 model
        DesformWidgetUtil.applyToDesignJson(designForm, (fieldOptionType, json, pageMode) -> {
            String key = json.getString("key");
            if(needFields.contains(key)){
                String model = json.getString("model");
                needFields.remove(key);
                needFields.add(model);
            }
        });
        // The final projection is written back to the parameters so the caller sees the fields
        // actually queried.
        extendsParams.setNeedFields(needFields);

        // setGroupQuery must run before getQueryCriteriasGroup, because the criteria are built
        // from the mutated listViewModel. Each pass replaces the previous card's group filter.
        for (CardData cardData : cardDataList) {
            //step.3 构造超级查询数据
            listViewModel.setGroupQuery(super.buildSuperQuery(cardGroupField, cardData.getValue()));

            //step.4 查询条件构建
            Criteria criteriasGroup = listViewService.getQueryCriteriasGroup(username, designForm, sq, listViewModel, extendsParams);
            // A null Criteria leaves the query unfiltered apart from nothing, so the card would
            // show documents from every group.
            Query query = null;
            if (criteriasGroup != null) {
                query = new Query(criteriasGroup);
                CommonUtils.logInfo("MongoDB 查询条件: {}", query);
            }

            if (query == null) {
                query = new Query();
            }

            //排序字段
            List<OrderItem> orders = listViewModel.getOrderList();
            // Default order is newest first by create_time; this uses applySortToQuery rather than
            // applyOrder.
            if (CollectionUtils.isEmpty(orders)) {
                orders = new ArrayList<>();
                orders.add(OrderItem.desc("create_time"));
            }
            DesformQueryUtils.applySortToQuery(orders, query);

            //分页配置
            if (extendsParams.getPage() != null) {
                IPage page = extendsParams.getPage();
                int pageNum = (int)page.getCurrent();
                int pageSize = (int)page.getSize();
                query.skip((long) (pageNum-1)*pageSize).limit(pageSize);
            }

            // 查询字段
            query.fields().include(needFields.toArray(new String[0]));
            CommonUtils.logInfo("MongoDB 查询字段: {}", query.getFieldsObject().toJson());

            List<Document> list = mongoTemplate.find(query, Document.class, desformCode);
            // Each card's data list is replaced with its own query results, wrapped with the form
            // code.
            cardData.setDataList(list.stream().map(x -> new DesignFormData(desformCode, x)).collect(Collectors.toList()));
        }

        return cardDataList;
    }


}
