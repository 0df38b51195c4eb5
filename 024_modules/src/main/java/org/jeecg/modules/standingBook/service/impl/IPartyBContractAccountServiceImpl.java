/*
 * Serves a paged ledger of contracts together with column headers whose count depends on the data.
 * Both methods filter with an SQL fragment built from the logged-in user: rows the user created,
 * or rows of the user's responsible departments. The header method runs the page query and counts
 * the contract detail rows per record, then adds one numbered node column for each detail row of
 * the largest contract. The page method replaces four dictionary codes with display names,
 * attaches two per-contract detail lists to each row, and returns only the non-null rows.
 */
package org.jeecg.modules.standingBook.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.projectstart.entity.BusContractManagementDetail;
import org.jeecg.modules.projectstart.entity.BusDictItem;
import org.jeecg.modules.projectstart.mapper.BusContractManagementDetailMapper;
import org.jeecg.modules.projectstart.mapper.BusDictItemMapper;
import org.jeecg.modules.projectstart.service.IBusUserResponsibleDepartmentService;
import org.jeecg.modules.standingBook.entity.PartyBContractAccount;
import org.jeecg.modules.standingBook.entity.TitleBean;
import org.jeecg.modules.standingBook.mapper.PartyBContractAccountMapper;
import org.jeecg.modules.standingBook.service.IPartyBContractAccountService;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose inherited baseMapper is the PartyBContractAccountMapper behind the page and
 * per-contract detail queries.
 */
@Service
public class IPartyBContractAccountServiceImpl extends ServiceImpl<PartyBContractAccountMapper, PartyBContractAccount> implements IPartyBContractAccountService {
    @Autowired
    private BusDictItemMapper busDictItemMapper;
    /**
     * Used only to count detail rows per contract when sizing the node columns.
     */
    @Autowired
    private BusContractManagementDetailMapper busContractManagementDetailMapper;
    @Autowired
    private IBusUserResponsibleDepartmentService userResponsibleDepartmentService;

    /**
     * The same page and filter the caller will use for the data decide how many node columns
     * exist, so headers and rows stay matched for that page.
     */
    @Override
    public List<TitleBean> pageByParams(Page<PartyBContractAccount> pageList, PartyBContractAccount partyBContractAccount) {
        List<TitleBean> returnList = new ArrayList<>();
        String whereSql = getWhereSql("cm.");
        Page<PartyBContractAccount> partyBContractAccountPage = baseMapper.pageByParams(pageList, partyBContractAccount, whereSql);
        List<PartyBContractAccount> records = partyBContractAccountPage.getRecords();
        PartyBContractAccount account = null;
        int htNum = 0;
        int htCachNum = 0;
        List<BusContractManagementDetail> busContractManagementDetails = null;
        if (records != null && records.size() > 0) {
            for (int k = 0; k < records.size(); k++) {
                account = records.get(k);
                if (account != null) {
                    // Keeps the largest detail count across the page, e.g. counts 2, 5 and 3 give
                    // htNum 5; records with no details leave it unchanged.
                    busContractManagementDetails = busContractManagementDetailMapper.queryGridByProjectId(account.getHtId());
                    if (busContractManagementDetails != null && busContractManagementDetails.size() > 0) {
                        htCachNum = busContractManagementDetails.size();
                        if (htNum < htCachNum) {
                            htNum = htCachNum;
                        }
                    }
                }
            }
            // Called only when the page has records, so an empty page returns no headers at all,
            // not even the fixed ones.
            setTitleBean(returnList, htNum);
        }
        return returnList;
    }

    @Override
    public Page<Map> pageByParamsPage(Page<Map> pageList, PartyBContractAccount partyBContractAccount) {
        // The "cm." alias has to match the alias the mapper's page SQL gives to the filtered
        // table.
        String whereSql = getWhereSql("cm.");
        Page<Map> projectAccountPage = baseMapper.pageByParamsPage(pageList, partyBContractAccount, whereSql);
        List<Map> records = projectAccountPage.getRecords();
        List<Map> cachList = new ArrayList<>();
        Map cachMap = null;
        BusContractManagementDetail cachBean = null;
        List<Map> caList = null;
        List<BusDictItem> prList = null;
        // The four dictionaries are loaded once per call, and only when there are rows to
        // translate.
        if (records != null && records.size() > 0) {
            Map<String, String> ybhMap = new HashMap<>();
            Map<String, String> xmmjMap = new HashMap<>();
            Map<String, String> htwbMap = new HashMap<>();
            Map<String, String> htxzMap = new HashMap<>();
            Map<String, String> fklxMap = new HashMap<>();

            prList = busDictItemMapper.queryBusDictItemByDictId("institute_no");
            if (prList != null && prList.size() > 0) {
                for (int k = 0; k < prList.size(); k++) {
                    ybhMap.put(prList.get(k).getDictCode(), prList.get(k).getDictName());
                }
            }
            prList = busDictItemMapper.queryBusDictItemByDictId("project_classification");
            if (prList != null && prList.size() > 0) {
                for (int k = 0; k < prList.size(); k++) {
                    xmmjMap.put(prList.get(k).getDictCode(), prList.get(k).getDictName());
                }
            }
            prList = busDictItemMapper.queryBusDictItemByDictId("contract_text_intensive");
            if (prList != null && prList.size() > 0) {
                for (int k = 0; k < prList.size(); k++) {
                    htwbMap.put(prList.get(k).getDictCode(), prList.get(k).getDictName());
                }
            }
            // Contract nature is translated through "ynature_contract", which is a separate
            // dictionary from "nature_contract".
            prList = busDictItemMapper.queryBusDictItemByDictId("ynature_contract");
            if (prList != null && prList.size() > 0) {
                for (int k = 0; k < prList.size(); k++) {
                    htxzMap.put(prList.get(k).getDictCode(), prList.get(k).getDictName());
                }
            }
            for (int k = 0; k < records.size(); k++) {
                cachMap = records.get(k);
                if (cachMap != null) {
                    // The row's htId drives both detail queries, so every row costs two extra
                    // queries.
                    List<Map> cayfList = baseMapper.queryHtDetail(StringUtils.strTrim(cachMap.get("htId")));
                    cachMap.put("cayfList", cayfList);
                    // replace dictionary codes with their display names
                    cachMap.put("instituteNo", StringUtils.strTrim(ybhMap.get(cachMap.get("instituteNo"))));
                    cachMap.put("projectIntensive", StringUtils.strTrim(xmmjMap.get(cachMap.get("projectIntensive"))));
                    cachMap.put("contractTextIntensive", StringUtils.strTrim(htwbMap.get(cachMap.get("contractTextIntensive"))));
                    cachMap.put("ynatureContract", StringUtils.strTrim(htxzMap.get(cachMap.get("ynatureContract"))));
                    List<Map> xmcdList = baseMapper.queryXmCodeDetail(StringUtils.strTrim(cachMap.get("htId")));
                    cachMap.put("xmcdList", xmcdList);
                    cachList.add(cachMap);
                }
            }
        }
        // The records are replaced with the filtered list, so null rows from the query are dropped
        // from the page returned.
        projectAccountPage.setRecords(cachList);
        return projectAccountPage;
    }

    /**
     * Lays out 10 fixed columns, then htNum node columns, then itemNo and projectAmount, all
     * centred; with htNum 2 the list has 14 entries.
     */
    private void setTitleBean(List<TitleBean> returnList, int htNum) {
        TitleBean cachBean = null;
        cachBean = new TitleBean();
        cachBean.setTitle("签订日期");
        cachBean.setAlign("center");
        cachBean.setDataIndex("signingDate");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("合同编号");
        cachBean.setAlign("center");
        cachBean.setDataIndex("contractNo");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("合同性质");
        cachBean.setAlign("center");
        cachBean.setDataIndex("ynatureContract");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("合同文本密集");
        cachBean.setAlign("center");
        cachBean.setDataIndex("contractTextIntensive");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("合同名称");
        cachBean.setAlign("center");
        cachBean.setDataIndex("name");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("项目密级");
        cachBean.setAlign("center");
        cachBean.setDataIndex("projectIntensive");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("甲方单位");
        cachBean.setAlign("center");
        cachBean.setDataIndex("oppositeUnit");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("合同周期");
        cachBean.setAlign("center");
        cachBean.setDataIndex("cycleTime");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("合同金额（万元）");
        cachBean.setAlign("center");
        cachBean.setDataIndex("contractAmount");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("合同经办人");
        cachBean.setAlign("center");
        cachBean.setDataIndex("handlerId");
        returnList.add(cachBean);
        // Column titles count from 1 while dataIndex counts from 0, e.g. k=0 gives title "节点1" and
        // key "node0".
        for (int k = 0; k < htNum; k++) {
            cachBean = new TitleBean();
            cachBean.setTitle("节点" + (k + 1));
            cachBean.setAlign("center");
            cachBean.setDataIndex("node" + k);
            returnList.add(cachBean);
        }
        cachBean = new TitleBean();
        cachBean.setTitle("项目编号");
        cachBean.setAlign("center");
        cachBean.setDataIndex("itemNo");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("项目金额");
        cachBean.setAlign("center");
        cachBean.setDataIndex("projectAmount");
        returnList.add(cachBean);
    }

    /**
     * Gives the same filters as the ledger's other service, but it joins the department conditions
     * first and wraps them in parentheses at the end.
     */
    private String getWhereSql(String prefix) {
        LoginUser loginUser = LoginUtil.getLoginUser();
        String whereSql = "";
        // positionSelect "0" limits rows to those the current user created; any other value uses
        // the user's department codes.
        if ("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))) {
            // The user id is escaped before being put inside the quoted literal.
            whereSql = "  " + prefix + "create_user='" + escapeSql(loginUser.getId()) + "'";
        } else {
            List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());
            if (list != null && list.size() > 0) {
                whereSql = "";
                String departmentCode = "";
                int size = list.size();
                // Blank codes are skipped, and " or " is added only once a condition is already
                // present.
                for (int k = 0; k < size; k++) {
                    departmentCode = StringUtils.strTrim(list.get(k));
                    if ("".equals(departmentCode)) {
                        continue;
                    }
                    if (!"".equals(whereSql)) {
                        whereSql = whereSql + " or ";
                    }
                    whereSql = whereSql + "  " + prefix + "department_code='" + escapeSql(departmentCode) + "'";
                }
                // If every code was blank the filter becomes the fixed create_user literal;
                // otherwise it becomes e.g. " (  cm.department_code='D1' or
                // cm.department_code='D2' )".
                whereSql = "".equals(whereSql) ? "  " + prefix + "create_user='-123'" : " (" + whereSql + " )";
            } else {
                // A null or empty department list uses the same fixed create_user literal.
                whereSql = "  " + prefix + "create_user='-123'";
            }
        }
        return whereSql;
    }

    // doubles single quotes so a value cannot leave its SQL string literal
    private static String escapeSql(String value) {
        // A null value stays null, and Java string concatenation then writes it as the text
        // "null".
        return value == null ? null : value.replace("'", "''");
    }
}
