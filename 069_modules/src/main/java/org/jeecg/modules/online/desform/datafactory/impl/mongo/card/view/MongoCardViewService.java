/*
 * Builds a form's card view on MongoDB, grouping records by one field and attaching to each card
 * the records with that card's value. queryCardList loads the form and its list view, gets the
 * group values from the view DAO and converts them by the group field's type. It then runs one
 * MongoDB find per card. Each find combines the user's query with the card's group condition, the
 * view's ordering or a default newest-first order, optional paging, and a projection limited to
 * the display fields. Records are read from the collection named after the form code.
 */
package org.jeecg.modules.online.desform.datafactory.impl.mongo.card.view;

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
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.condition.MongoEnabledCondition;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformViewDao;
import org.jeecg.modules.online.desform.datafactory.inter.service.formdata.DesformDataServiceBase;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.CardColumn;
import org.jeecg.modules.online.desform.mongo.model.CardData;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.util.DesformFieldOptions;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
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
 * 卡片视图获取服务实现-MongoDB
 */
@Service(value = "desformCardViewServiceMongoImpl")
@Conditional(MongoEnabledCondition.class)
public class MongoCardViewService extends DesformDataServiceBase {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    public MongoCardViewService(IDesignFormService desFormService,
                                IDesignFormListViewService listViewService,
                                IDesformViewDao formViewDao,
                                ISysBaseAPI sysBaseAPI,
                                @Lazy IOnlineBaseExtApi onlineBaseExtAPI) {
        super(desFormService, listViewService, formViewDao, sysBaseAPI, onlineBaseExtAPI);
    }

    /**
     * Throws JeecgBootException when the group field has no field option in the form. When no card
     * remains after conversion, the cards are returned without querying any records.
     */
    @Override
    public List<CardData> queryCardList(String desformCode, String superQueryString, DesformCardExtendParam extendParam) {
        //1、准备基础信息
        String username = extendParam.getUsername();
        String listViewId = extendParam.getListViewId();
        Map<String, String[]> parameterMap = extendParam.getParameterMap();

        DesignForm designForm = desformService.getByCode(desformCode);

        //数据视图配置，用于获取分组字段等配置信息
        ListViewModel listViewModel = MongoCardViewService.queryListViewInfo(designForm, listViewId, username);

        //获取分组值
        String groupField = listViewModel.getCardGroupField();

        List<CardData> cardList = this.viewDao.getGroupData(
            designForm,
            groupField,
            username,
            listViewModel,
            null,
            extendParam.getGroupTypes()
        );

        //从字段配置中查找分组字段配置
        FieldOption groupFieldOption = DesformFieldOptions.findFieldOption(groupField, designForm);
        if (groupFieldOption == null) {
            throw new JeecgBootException("未找到分组字段配置");
        }
        //根据分组字段类型转换卡片值，并删除卡片值为空的项
        cardList = super.convertCardList(cardList, groupFieldOption);

        //2、构造查询语句
        DesformSuperQueryGroup superQueryGroup = DesformQueryUtils.autoParseSuperQueryGroup(superQueryString, parameterMap);
        // An empty group stands in for a missing query string, so criteria building always
        // receives a group.
        if (superQueryGroup == null) {
            superQueryGroup = new DesformSuperQueryGroup();
        }

        //获取查询所需的字段配置
        List<FieldOption> fieldList = DesformQueryUtils.getTop5FieldList(designForm);
        listViewModel.setFieldList(fieldList);

        if (!CollectionUtils.isEmpty(cardList)) {
            //需要查询的字段名Set
            Set<String> needFields = new HashSet<>();
            // _id, creator and creation time are always projected, whatever the view shows.
            needFields.add("_id");

            //系统自动附加创建人、创建时间
            needFields.add("create_by");
            needFields.add("create_time");

            //标题字段、封面字段、显示的卡片列
            if (oConvertUtils.isNotEmpty(listViewModel.getTitleField())) {
                needFields.add(listViewModel.getTitleField());
            }
            // A cover field value of "none" adds no cover field to the projection.
            if (oConvertUtils.isNotEmpty(listViewModel.getCoverField()) && !"none".equals(listViewModel.getCoverField())) {
                needFields.add(listViewModel.getCoverField());
            }
            List<CardColumn> cardColumnList = listViewModel.getCardColumnList();
            if (!CollectionUtils.isEmpty(cardColumnList)) {
                for (CardColumn cardColumn : cardColumnList) {
                    if (cardColumn.getShow()) {
                        needFields.add(cardColumn.getField());
                    }
                }
            }

            //遍历json，将字段key替换为对应的model
            DesformUtils.walkDesignJson(designForm, (type, jsonItem, parentJson) -> {
                String key = jsonItem.getString("key");
                if (needFields.contains(key)) {
                    String model = jsonItem.getString("model");
                    needFields.remove(key);
                    needFields.add(model);
                }
            });

            //查询限制字段值
            extendParam.setNeedFields(needFields);

            for (CardData cd : cardList) {
                //附加当前卡片值查询条件
                DesformSuperQuery sq = super.buildGroupQuery(groupField, cd.getValue());
                // One view model is reused for every card. Overwriting its group query before the
                // criteria are built makes each find match only that card's group value.
                listViewModel.setGroupQuery(sq);

                Query query = null;
                Criteria criteria = MongoCardViewService.getQueryCriteriasGroup(username, designForm, superQueryGroup, listViewModel, extendParam);
                if (criteria != null) {
                    query = new Query(criteria);
                    CommonUtils.logInfo("MongoDB 查询条件: {}", query);
                }
                // When no criteria result, the find has no filter and reads across the whole
                // collection.
                if (query == null) {
                    query = new Query();
                }

                //排序字段及方式
                List<OrderItem> orderList = listViewModel.getOrderList();
                if (CollectionUtils.isEmpty(orderList)) {
                    // 默认按创建时间降序排列
                    orderList = new ArrayList<>();
                    // Without a configured order, records are sorted newest first by create_time.
                    orderList.add(OrderItem.desc("create_time"));
                }
                DesformQueryUtils.applyOrderList(orderList, query);

                if (extendParam.getPage() != null) {
                    IPage page = extendParam.getPage();
                    int current = (int) page.getCurrent();
                    int size = (int) page.getSize();
                    // Paging applies to each card separately: every card skips the same number of
                    // records and returns at most size of them. For example, current 3 and size 10
                    // skip 20 records and take 10.
                    long skip = (long) (current - 1) * size;
                    query.skip(skip).limit(size);
                }
                query.fields().include(needFields.toArray(new String[0]));
                CommonUtils.logInfo("MongoDB 查询字段: {}", query.getFieldsObject().toJson());

                // The collection name is the form code, and each returned document is wrapped as a
                // DesignFormData of that form.
                List<DesignFormData> dataList = mongoTemplate.find(query, Document.class, desformCode)
                        .stream().map(doc -> new DesignFormData(desformCode, doc))
                        .collect(Collectors.toList());

                cd.setDataList(dataList);
            }
        }

        return cardList;
    }

}
