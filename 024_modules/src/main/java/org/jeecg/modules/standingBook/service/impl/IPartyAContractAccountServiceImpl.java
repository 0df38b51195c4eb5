/*
 * Serves a paged contract ledger whose rows come back from the mapper as maps, plus a fixed list
 * of column headers for showing them. The page query is narrowed by an SQL fragment built from the
 * logged-in user: either the user's own records or the records of the departments the user is
 * responsible for. After the query, each row gets two per-contract detail lookups flattened into
 * newline-joined text columns, and its coded fields are replaced by display names from six
 * business dictionaries. The header dataIndex values name the row keys this enrichment writes,
 * such as itemNo, projectLeader, nodeName and projectAmount, so the two must be changed together.
 */
package org.jeecg.modules.standingBook.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.projectstart.entity.BusDictItem;
import org.jeecg.modules.projectstart.mapper.BusDictItemMapper;
import org.jeecg.modules.projectstart.service.IBusUserResponsibleDepartmentService;
import org.jeecg.modules.standingBook.entity.PartyAContractAccount;
import org.jeecg.modules.standingBook.entity.TitleBean;
import org.jeecg.modules.standingBook.mapper.PartyAContractAccountMapper;
import org.jeecg.modules.standingBook.service.IPartyAContractAccountService;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose inherited baseMapper is the PartyAContractAccountMapper that runs the page
 * query and both per-contract detail queries.
 */
@Service
public class IPartyAContractAccountServiceImpl extends ServiceImpl<PartyAContractAccountMapper, PartyAContractAccount> implements IPartyAContractAccountService {
    /**
     * Reads dictionary entries by dictionary id, which become the code-to-name maps used on each
     * page.
     */
    @Autowired
    private BusDictItemMapper busDictItemMapper;
    /**
     * Gives the organisation codes a user is responsible for, which getWhereSql turns into
     * department filters.
     */
    @Autowired
    private IBusUserResponsibleDepartmentService userResponsibleDepartmentService;

    /**
     * Returns only the 15 header columns from setTitleBean; neither argument is read and no query
     * runs.
     */
    @Override
    public List<TitleBean> pageByParams(Page<PartyAContractAccount> pageList, PartyAContractAccount partyAContractAccount) {
        List<TitleBean> returnList = new ArrayList<>();
        setTitleBean(returnList);
        return returnList;
    }

    /**
     * The fragment's columns carry the "crfp." alias, so the mapper's SQL has to expose the
     * filtered table under that alias.
     */
    @Override
    public Page<Map> pageByParamsPage(Page<Map> pageList, PartyAContractAccount partyAContractAccount) {
        String whereSql = getWhereSql("crfp.");
        // Rows are edited in place below, and this same page object is returned, so the enrichment
        // reaches the caller through it.
        Page<Map> pagBean = baseMapper.pageByParamsPage(pageList, partyAContractAccount, whereSql);
        List<Map> records = pagBean.getRecords();
        List<Map> cachList = new ArrayList<>();
        // Dictionaries are loaded only when the page has rows, and once per call rather than once
        // per row.
        if (records != null && records.size() > 0) {
            List<BusDictItem> prList = null;
            Map cachMap = null;
            Map<String, String> wbmjMap = new HashMap<>();
            Map<String, String> xmMjMap = new HashMap<>();
            Map<String, String> yxMap = new HashMap<>();
            Map<String, String> fplxMap = new HashMap<>();
            Map<String, String> gfflMap = new HashMap<>();
            Map<String, String> htxzMap = new HashMap<>();

            // Each block fills one code-to-name map; prList is reused for all six queries, and a
            // code listed twice in a dictionary keeps the last name read.
            prList = busDictItemMapper.queryBusDictItemByDictId("nature_contract");
            if (prList != null && prList.size() > 0) {
                for (int k = 0; k < prList.size(); k++) {
                    htxzMap.put(prList.get(k).getDictCode(), prList.get(k).getDictName());
                }
            }
            prList = busDictItemMapper.queryBusDictItemByDictId("contract_text_intensive");
            if (prList != null && prList.size() > 0) {
                for (int k = 0; k < prList.size(); k++) {
                    wbmjMap.put(prList.get(k).getDictCode(), prList.get(k).getDictName());
                }
            }
            prList = busDictItemMapper.queryBusDictItemByDictId("project_classification");
            if (prList != null && prList.size() > 0) {
                for (int k = 0; k < prList.size(); k++) {
                    xmMjMap.put(prList.get(k).getDictCode(), prList.get(k).getDictName());
                }
            }
            prList = busDictItemMapper.queryBusDictItemByDictId("degree_influence");
            if (prList != null && prList.size() > 0) {
                for (int k = 0; k < prList.size(); k++) {
                    yxMap.put(prList.get(k).getDictCode(), prList.get(k).getDictName());
                }
            }
            prList = busDictItemMapper.queryBusDictItemByDictId("invoice_type");
            if (prList != null && prList.size() > 0) {
                for (int k = 0; k < prList.size(); k++) {
                    fplxMap.put(prList.get(k).getDictCode(), prList.get(k).getDictName());
                }
            }
            prList = busDictItemMapper.queryBusDictItemByDictId("supplier_classification");
            if (prList != null && prList.size() > 0) {
                for (int k = 0; k < prList.size(); k++) {
                    gfflMap.put(prList.get(k).getDictCode(), prList.get(k).getDictName());
                }
            }
            // Null rows are skipped and left in the page untouched.
            for (int k = 0; k < records.size(); k++) {
                cachMap = records.get(k);
                if (cachMap != null) {
                    String htId = StringUtils.strTrim(cachMap.get("id"));
                    // Each row runs two detail queries, so a page of 10 rows costs 20 extra
                    // queries.
                    List<Map> htJdList = baseMapper.queryJfJdByHtId(htId);
                    String jdName = "";
                    String jdjeName = "";
                    if (htJdList != null && htJdList.size() > 0) {
                        // Keeps the first project_leader seen for each item_no, e.g. rows (A1,P1),
                        // (A1,P2), (B2,P3) give A1→P1 and B2→P3, dropping P2.
                        Map<String, String> jfhtMapCach = new HashMap<>();
                        String jfhtKey = "";
                        for (int sk = 0; sk < htJdList.size(); sk++) {
                            jfhtKey = StringUtils.strTrim(htJdList.get(sk).get("item_no"));
                            if (!jfhtMapCach.containsKey(jfhtKey)) {
                                jfhtMapCach.put(jfhtKey, StringUtils.strTrim(htJdList.get(sk).get("project_leader")));
                            }
                        }
                        // HashMap order is not query order, but both strings are built from the
                        // same entries, so line i of itemNo matches line i of projectLeader; every
                        // line ends with "\n", e.g. "A1\nB2\n".
                        for (Map.Entry<String, String> entry : jfhtMapCach.entrySet()) {
                            jdName = jdName + entry.getKey() + "\n";
                            jdjeName = jdjeName + entry.getValue() + "\n";
                        }
                    }
                    // A contract with no detail rows gets empty strings here; the raw list is
                    // stored as well so callers can read the unflattened rows.
                    cachMap.put("itemNo", jdName);
                    cachMap.put("projectLeader", jdjeName);
                    cachMap.put("htJdList", htJdList);

                    // Same dedupe and join as above, keyed by node_name with the first
                    // project_amount kept, feeding the nodeName and projectAmount columns.
                    List<Map> htJdMcList = baseMapper.queryJfJdMcByHtId(htId);
                    String jdmcName = "";
                    String jdjemcName = "";
                    if (htJdMcList != null && htJdMcList.size() > 0) {
                        Map<String, String> jfhtMcMapCach = new HashMap<>();
                        String jfhtMcKey = "";
                        for (int skmc = 0; skmc < htJdMcList.size(); skmc++) {
                            jfhtMcKey = StringUtils.strTrim(htJdMcList.get(skmc).get("node_name"));
                            if (!jfhtMcMapCach.containsKey(jfhtMcKey)) {
                                jfhtMcMapCach.put(jfhtMcKey, StringUtils.strTrim(htJdMcList.get(skmc).get("project_amount")));
                            }
                        }
                        for (Map.Entry<String, String> entry : jfhtMcMapCach.entrySet()) {
                            jdmcName = jdmcName + entry.getKey() + "\n";
                            jdjemcName = jdjemcName + entry.getValue() + "\n";
                        }
                    }
                    cachMap.put("nodeName", jdmcName);
                    cachMap.put("projectAmount", jdjemcName);
                    cachMap.put("htJdMcList", htJdMcList);
                    // replace dictionary codes with their display names
                    cachMap.put("natureContract", StringUtils.strTrim(htxzMap.get(cachMap.get("natureContract"))));
                    cachMap.put("textSecurityLevel", StringUtils.strTrim(wbmjMap.get(cachMap.get("textSecurityLevel"))));
                    cachMap.put("projectClassification", StringUtils.strTrim(xmMjMap.get(cachMap.get("projectClassification"))));
                    cachMap.put("degreeInfluence", StringUtils.strTrim(yxMap.get(cachMap.get("degreeInfluence"))));
                    cachMap.put("invoiceType", StringUtils.strTrim(fplxMap.get(cachMap.get("invoiceType"))));
                    cachMap.put("supplierClassification", StringUtils.strTrim(gfflMap.get(cachMap.get("supplierClassification"))));
                    cachList.add(cachMap);
                }
            }
        }
        return pagBean;
    }

    /**
     * Appends the columns in display order, all centred; each dataIndex must match a key present
     * in the row maps for its cell to fill.
     */
    private void setTitleBean(List<TitleBean> returnList) {
        TitleBean cachBean = null;
        cachBean = new TitleBean();
        cachBean.setTitle("签订日期");
        cachBean.setAlign("center");
        cachBean.setDataIndex("cycleStart");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("合同编号");
        cachBean.setAlign("center");
        cachBean.setDataIndex("contractNo");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("合同类型");
        cachBean.setAlign("center");
        cachBean.setDataIndex("natureContract");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("合同密级");
        cachBean.setAlign("center");
        cachBean.setDataIndex("textSecurityLevel");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("合同名称");
        cachBean.setAlign("center");
        cachBean.setDataIndex("name");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("经费来源");
        cachBean.setAlign("center");
        cachBean.setDataIndex("itemNo");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("项目负责人");
        cachBean.setAlign("center");
        cachBean.setDataIndex("projectLeader");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("项目密级");
        cachBean.setAlign("center");
        cachBean.setDataIndex("projectClassification");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("乙方单位");
        cachBean.setAlign("center");
        cachBean.setDataIndex("supplierName");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("合同周期");
        cachBean.setAlign("center");
        cachBean.setDataIndex("cycleTime");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("合同金额(万元)");
        cachBean.setAlign("center");
        cachBean.setDataIndex("contractAmount");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("经办人");
        cachBean.setAlign("center");
        cachBean.setDataIndex("handlerId");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("合同乙方");
        cachBean.setAlign("center");
        cachBean.setDataIndex("contractPartyb");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("合同节点名称");
        cachBean.setAlign("center");
        cachBean.setDataIndex("nodeName");
        returnList.add(cachBean);
        cachBean = new TitleBean();
        cachBean.setTitle("合同节点金额(万元)");
        cachBean.setAlign("center");
        cachBean.setDataIndex("projectAmount");
        returnList.add(cachBean);
    }

    /**
     * Builds the row filter from the current login: positionSelect "0" limits rows to those the
     * user created, and any other value ORs together the user's department codes.
     */
    private String getWhereSql(String prefix) {
        LoginUser loginUser = LoginUtil.getLoginUser();
        String whereSql = "";
        if ("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))) {
            // The user id is escaped before being put inside the quoted literal.
            whereSql = "  " + prefix + "create_user='" + escapeSql(loginUser.getId()) + "'";
        } else {
            // A null or empty list of departments falls through to the fixed create_user literal,
            // just like a list of only blank codes.
            List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());
            if (list != null && list.size() > 0) {
                // " (" acts as a marker for "nothing appended yet", so " or " is written only
                // between conditions.
                whereSql = " (";
                String departmentCode = "";
                int size = list.size();
                for (int k = 0; k < size; k++) {
                    departmentCode = StringUtils.strTrim(list.get(k));
                    // Blank codes are skipped without adding a condition.
                    if ("".equals(departmentCode)) {
                        continue;
                    }
                    if (!" (".equals(whereSql)) {
                        whereSql = whereSql + " or ";
                    }
                    // E.g. codes "D1", "", "D2" with prefix "crfp." give " (
                    // crfp.department_code='D1' or   crfp.department_code='D2' )".
                    whereSql = whereSql + "  " + prefix + "department_code='" + escapeSql(departmentCode) + "'";
                }
                // If only the marker is left, every code was blank, and the filter becomes the
                // same fixed create_user literal used when the list is empty.
                if (" (".equals(whereSql)) {
                    whereSql = "  " + prefix + "create_user='-123'";
                } else {
                    whereSql = whereSql + " )";
                }
            } else {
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
