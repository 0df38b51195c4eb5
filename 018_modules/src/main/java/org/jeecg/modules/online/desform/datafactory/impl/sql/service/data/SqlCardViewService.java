/*
 * Builds the card view of an online form stored in SQL: records are grouped by the view's card
 * group field, and each group becomes a card holding its own query result. Group values and counts
 * come from the view DAO. The parent class turns them into cards and builds a group condition for
 * each card. For each card, the shared advanced query plus that condition is converted by the data
 * DAO into a wrapper and value map, then run on DesignFormDataMapper. Each card therefore costs
 * one database query.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.data;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.modules.online.desform.datafactory.source.SqlDataFactory;
import org.jeecg.modules.online.desform.datafactory.impl.sql.vo.SuperQuerySqlConditions;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformDataDao;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformViewDao;
import org.jeecg.modules.online.desform.datafactory.inter.service.base.AbstractDesformCardView;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.DictCount;
import org.jeecg.modules.online.desform.mapper.DesignFormDataMapper;
import org.jeecg.modules.online.desform.mongo.model.CardData;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesformFieldOptions;
import org.jeecg.modules.online.desform.util.FormDataDelegate;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.params.DesformCardExtendParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 卡片视图查询实现
 */
@Slf4j
@Conditional(SqlDataFactory.class)
@Service("desformCardViewServiceSqlImpl")
public class SqlCardViewService extends AbstractDesformCardView {

    /**
     * These field dependencies are lazy proxies, resolved on first use.
     */
    @Lazy
    @Autowired
    private IDesformDataDao dataDao;

    @Lazy
    @Autowired
    private DesignFormDataMapper dataMapper;

    /**
     * The form, list-view, view-DAO and system services go to the parent, which the inherited
     * buildCardList and buildGroupSuperQuery use. desformService, listViewService and viewDao
     * below are not declared here and come from the parent.
     */
    @Lazy
    @Autowired
    public SqlCardViewService(IDesignFormService desformService,
                              IDesignFormListViewService listViewService,
                              IDesformViewDao viewDao,
                              ISysBaseAPI sysBaseAPI,
                              @Lazy IOnlineBaseExtApi onlineBaseExtAPI) {
        super(desformService, listViewService, viewDao, sysBaseAPI, onlineBaseExtAPI);
    }

    @Override
    public List<CardData> queryCardList(String desformCode, String superQueryString, DesformCardExtendParam extendParams) {
        String username = extendParams.getUsername();
        String listViewId = extendParams.getListViewId();

        Map<String, String[]> parameterMap = extendParams.getParameterMap();

        DesignForm designForm = desformService.getByCode(desformCode);

        // 构建自定义列表视图
        // 卡片视图 基于列表视图
        ListViewModel listViewModel = listViewService.queryListViewInfo(designForm, listViewId, username);

        //构建prop的group-list
        String groupField = listViewModel.getCardGroupField();
        // Returns the group values and their counts for the chosen field, filtered by the
        // requested group types; this list decides how many cards exist.
        List<DictCount> groupList = viewDao.getGroupData(designForm, groupField, username, listViewModel, null, extendParams.getGroupTypes());

        FieldOption fieldOption = DesformFieldOptions.findFieldOption(groupField, designForm);
        // Cards are built from this field option, so a group field missing from the form aborts
        // the whole request with a JeecgBootException.
        if (fieldOption == null) {
            throw new JeecgBootException("未找到分组字段配置");
        }
        List<CardData> cardList = super.buildCardList(groupList, fieldOption);
        // No groups means no cards, so the per-card queries are skipped.
        if (CollectionUtils.isEmpty(cardList)) {
            return cardList;
        }
        // Unlike the calendar view, every collected field option is set on the view, with no title
        // filter and no five-field cap.
        List<FieldOption> top5List = DesformQueryUtils.collectFieldOptions(designForm);
        listViewModel.setFieldList(top5List);

        for (CardData cd : cardList) {
            // The query is re-parsed on every pass because addSuperQuery mutates the group.
            // Reusing one group would stack each earlier card's condition onto later cards.
            DesformSuperQueryGroup superQueryGroup = DesformQueryUtils.autoParseSuperQueryGroup(superQueryString, parameterMap);
            if (superQueryGroup == null) {
                superQueryGroup = new DesformSuperQueryGroup();
            }
            DesformSuperQuery groupQuery = super.buildGroupSuperQuery(groupField, cd.getValue());
            superQueryGroup.addSuperQuery(groupQuery);
            // The conditions combine the user's advanced query with this card's group value, so
            // each card's records are restricted to its own group.
            SuperQuerySqlConditions sqConditions = (SuperQuerySqlConditions) dataDao.generateConditions(designForm, superQueryGroup, listViewModel, extendParams);
            QueryWrapper groupQueryWrapper = sqConditions.getQueryWrapper();
            Map<String, Object> valueMap = sqConditions.getValueMap();

            // This block only writes debug output; a null wrapper is still passed to the mapper
            // below.
            if (groupQueryWrapper != null) {
                //调试
                log.debug("[desform-sql] 查询条件: {}", groupQueryWrapper.getCustomSqlSegment());
                log.debug("[desform-sql] 查询值（paramNameValuePairs）: {}", JSON.toJSONString(groupQueryWrapper.getParamNameValuePairs()));
            }
            if (valueMap != null && !valueMap.isEmpty()) {
                //调试
                log.debug("[desform-sql] 查询值（valueMap）: {}", JSON.toJSONString(valueMap));
            }

            List<DesignFormData> dataList;
            // The same page number and size apply to every card, so page 2 of size 10 returns rows
            // 11 to 20 within each group separately.
            if (extendParams.getPage() != null) {
                // 分页查询
                long pageNo = extendParams.getPage().getCurrent();
                long pageSize = extendParams.getPage().getSize();
                Page<DesignFormData> page = new Page<>(pageNo, pageSize);
                Page<DesignFormData> pageList = dataMapper.selectPageBySuperQuery(page, groupQueryWrapper, valueMap);
                dataList = pageList.getRecords();
            } else {
                dataList = dataMapper.selectListBySuperQuery(groupQueryWrapper, valueMap);
            }
            FormDataDelegate.saveFormDataList(dataList);
            // Each card carries only its own slice of data, and the cards are returned in the
            // order buildCardList produced.
            cd.setDataList(dataList);
        }
        return cardList;
    }
}
