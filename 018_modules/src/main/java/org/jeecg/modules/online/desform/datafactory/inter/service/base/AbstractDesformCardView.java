/*
 * Turns grouped record counts of one form field into labelled cards for a card view, and builds
 * the query that lists the records behind one card. Subclasses supply queryCardList. buildCardList
 * looks up display text for the group values from whichever option source the field's type and
 * settings select, then pairs each group's value and count with its matching text.
 * buildGroupSuperQuery handles drilling into one card: it matches the group field by equality, or
 * by emptiness when the card's value is blank.
 */
package org.jeecg.modules.online.desform.datafactory.inter.service.base;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformViewDao;
import org.jeecg.modules.online.desform.datafactory.inter.service.IDesformCardViewService;
import org.jeecg.modules.online.desform.mongo.model.CardData;
import org.jeecg.modules.online.desform.mongo.model.DictCount;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformFieldOptions;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.query.params.DesformCardExtendParam;
import org.springframework.context.annotation.Lazy;
import org.springframework.util.CollectionUtils;

/**
 * 卡片视图处理抽象父类
 */
@Slf4j
public abstract class AbstractDesformCardView implements IDesformCardViewService {

    protected final IDesignFormService desformService;
    protected final IDesignFormListViewService listViewService;
    protected final IDesformViewDao viewDao;
    protected final ISysBaseAPI sysBaseApi;
    protected final IOnlineBaseExtApi onlineBaseExtApi;


    public AbstractDesformCardView(IDesignFormService desformService,
                                   IDesignFormListViewService listViewService,
                                   IDesformViewDao viewDao,
                                   ISysBaseAPI sysBaseApi,
                                   @Lazy IOnlineBaseExtApi onlineBaseExtApi) {
        this.desformService = desformService;
        this.listViewService = listViewService;
        this.viewDao = viewDao;
        this.sysBaseApi = sysBaseApi;
        this.onlineBaseExtApi = onlineBaseExtApi;
    }


    /**
     * 数据来源类型，不同的数据来源，查询的实现方式不一样
     *
     * @return
     */
    @Override
    public abstract List<CardData> queryCardList(String desformCode, String username, DesformCardExtendParam extendParam) throws UnsupportedEncodingException;

    /**
     * 构建卡片列表
     *
     * @param groupList 分组查询结果集合
     * @param fieldOption 分组字段配置
     * @return
     */
    protected List<CardData> buildCardList(List<DictCount> groupList, FieldOption fieldOption) {
        // An empty or null group list returns null, not an empty list, so callers must handle
        // null.
        if (CollectionUtils.isEmpty(groupList)) {
            return null;
        }

        String dictTable = fieldOption.getDictTable();
        String dictText = fieldOption.getDictText();
        String dictCode = fieldOption.getDictCode();
        // The group values narrow the table dictionary lookups to just the values present, and
        // they also choose the error message below.
        List<String> codeList = groupList.stream().map(DictModel::getValue).collect(Collectors.toList());
        List<DictModel> dictList = null;
        // 1、获取分组字段的选项值
        if (WidgetTypes.LINK_RECORD.getType().equals(fieldOption.getType())) {
            // Linked-record options come from the linked table as a whole, with no search text and
            // no selected keys.
            dictList = viewDao.queryTableAsDict(fieldOption, null, null);
        } else if (WidgetTypes.SWITCH.getType().equals(fieldOption.getType())) {
            dictList = DesformFieldOptions.getSwitchDictModels(fieldOption);
        } else if (WidgetTypes.TABLE_DICT.getType().equals(fieldOption.getType())) {
            // The table dictionary is read only when the table, code and text columns are all set;
            // otherwise dictList stays null and the empty check below decides.
            if (oConvertUtils.isNotEmpty(dictTable) && oConvertUtils.isNotEmpty(dictCode) && oConvertUtils.isNotEmpty(dictText)) {
                if ("database".equals(fieldOption.getQueryScope())) {
                    // 直接查询数据库字典表
                    dictList = listViewService.queryTableDictDataBySqlInjection(dictTable, dictText, dictCode, codeList, dictText, "desc");
                } else {
                    // 通过在线报表接口获取字典数据
                    String dataList = "";
                    if (!CollectionUtils.isEmpty(codeList)) {
                        // Example: group values "a" and "b" are sent as "a,b"; an empty code list
                        // sends an empty string.
                        dataList = String.join(",", codeList);
                    }
                    dictList = onlineBaseExtApi.cgreportGetDataPackage(dictTable, dictText, dictCode, dataList);
                }
            }
        } else if (oConvertUtils.isNotEmpty(dictTable) && oConvertUtils.isNotEmpty(dictCode) && oConvertUtils.isNotEmpty(dictText)) {
            // For other types the order of checks sets priority: a full table setting wins over a
            // plain dictCode, which wins over static options.
            dictList = listViewService.queryTableDictDataBySqlInjection(dictTable, dictText, dictCode, codeList, dictText, "desc");
        } else if (oConvertUtils.isNotEmpty(dictCode)) {
            dictList = sysBaseApi.getDictItems(dictCode);
        } else {
            dictList = DesformFieldOptions.getStaticOptionModels(fieldOption);
        }

        boolean isLinkField = WidgetTypes.LINK_FIELD.getType().equals(fieldOption.getType());
        // Linked-field widgets may have no options and still go on, with their cards falling back
        // to raw values as titles; for any other type an empty option list is an error.
        if (CollectionUtils.isEmpty(dictList) && !isLinkField) {
            if (CollectionUtils.isEmpty(codeList)) {
                throw new JeecgBootBizTipException("无数据，请添加数据后查询！");
            } else if (codeList.size() == 1 && oConvertUtils.isEmpty(codeList.get(0))) {
                throw new JeecgBootBizTipException("分组字段无数据，请添加数据后查询！");
            } else {
                throw new JeecgBootBizTipException("获取字典数据异常,请检查配置");
            }
        }

        // 2、构建结果集
        List<CardData> list = new ArrayList<>();
        for (DictCount dc : groupList) {
            CardData cardData = new CardData();
            cardData.setCount(dc.getCount());
            cardData.setValue(dc.getValue());
            if (!CollectionUtils.isEmpty(dictList)) {
                // This is a linear search for each group, and the first option whose value equals
                // the group value wins.
                for (DictModel dt : dictList) {
                    if (dt.getValue().equals(dc.getValue())) {
                        cardData.setTitle(dt.getText());
                        break;
                    }
                }
            }
            // When no option matches, the raw value becomes the title; for example, group "x" with
            // no option is shown as "x".
            if (oConvertUtils.isEmpty(cardData.getTitle())) {
                cardData.setTitle(dc.getValue());
            }
            list.add(cardData);
        }

        return list;
    }


    /**
     * 构建分组查询条件
     *
     * @return
     */
    protected DesformSuperQuery buildGroupSuperQuery(String groupField, String value) {
        DesformSuperQuery superQuery = new DesformSuperQuery();
        superQuery.setMatchType(MatchTypeEnum.AND);
        // 值为空时按空值匹配
        QueryRuleEnum rule = QueryRuleEnum.EQ;
        // A null or empty value switches to the EMPTY rule, so the blank-group card lists the
        // records that fall in the blank bucket.
        if (oConvertUtils.isEmpty(value)) {
            rule = QueryRuleEnum.EMPTY;
        }
        // The field is always queried as a plain input type, so the match is on the stored value
        // whatever the real widget is.
        SuperQueryItem item = new SuperQueryItem(WidgetTypes.INPUT.getType(), groupField, value, rule);
        superQuery.add(item);
        return superQuery;
    }
}
