/*
 * Builds dashboard statistics over project data for the logged-in user by running mapper queries
 * and shaping their rows into lists and maps for charts and tables. The methods scope data by the
 * current user. When the user's position selection is "0", rows are filtered by create_user equal
 * to the user id. Otherwise they are filtered by the department codes the user is responsible for,
 * which come from the responsible-department service. getWhereSql builds that filter as a raw SQL
 * fragment with a caller-chosen table alias prefix, and the mapper queries receive it as-is.
 */
package org.jeecg.modules.projectStatistics.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.projectStatistics.entity.ProjectMxStatics;
import org.jeecg.modules.projectStatistics.mapper.ProjectStatisticsMapper;
import org.jeecg.modules.projectStatistics.service.IProjectStatisticsService;
import org.jeecg.modules.projectstart.service.IBusUserResponsibleDepartmentService;
import org.jeecg.modules.system.util.CommonDateUtil;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProjectStatisticsServiceImpl extends ServiceImpl<ProjectStatisticsMapper, ProjectMxStatics> implements IProjectStatisticsService {

    /**
     * Supplies the department codes the current user is responsible for; consulted whenever the
     * user's position selection is not "0".
     */
    @Autowired
    private IBusUserResponsibleDepartmentService userResponsibleDepartmentService;

    /**
     * Returns one map per department, holding its name, its trimmed orgCode and a project list
     * under "xm". A position-"0" user gets that department's projects filtered by their own id.
     * Any other user gets the list, queried with an empty user id, only for departments whose code
     * is among their responsible codes; other departments get an empty list.
     */
    @Override
    public List<Map<String, Object>> queryDepartProject() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> cachMap = null;
        List<Map> departList = baseMapper.queryDepart();
        if (departList != null && departList.size() > 0) {
            int size = departList.size();
            int totalCach = 0;
            String orgCode = "";

            String departmentCode = "";
            // Used as a set: the keys are the trimmed, non-empty responsible codes and the values
            // stay null, so the loop below only calls containsKey.
            Map<String, Object> orgCodeCach = new HashMap<>();
            List<Map> productServiceList = null;
            LoginUser loginUser = LoginUtil.getLoginUser();
            List<String> responsibleCodes = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());
            if (responsibleCodes != null && responsibleCodes.size() > 0) {
                int responsibleCount = responsibleCodes.size();
                for (int k = 0; k < responsibleCount; k++) {
                    departmentCode = StringUtils.strTrim(responsibleCodes.get(k));
                    if (!"".equals(departmentCode)) {
                        orgCodeCach.put(departmentCode, null);
                    }
                }
            }
            for (int k = 0; k < size; k++) {
                cachMap = new HashMap<>();
                cachMap.put("name", departList.get(k).get("name"));
                // Trimmed so it compares equal to the trimmed keys stored in orgCodeCach.
                orgCode = StringUtils.strTrim(departList.get(k).get("orgCode"));
                cachMap.put("orgCode", orgCode);
                if ("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))) {
                    productServiceList = baseMapper.queryProductServiceByOrdCode(orgCode, loginUser.getId());
                } else {
                    if (orgCodeCach.containsKey(orgCode)) {
                        productServiceList = baseMapper.queryProductServiceByOrdCode(orgCode, "");
                    } else {
                        productServiceList = new ArrayList<>();
                    }
                }
                cachMap.put("xm", productServiceList);

                list.add(cachMap);
            }
        }
        return list;
    }

    /**
     * For each assembly plant, divides the count of rows with the given status by the plant's
     * total row count. Both counts are scoped by getWhereSql with the "so." alias, and the plant
     * id is passed trimmed.
     */
    @Override
    public List<Map<String, Object>> queryDepartProjectZz(String orgCode, String status) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> cachMap = null;

        List<Map> assemblyPlantList = baseMapper.queryAssemblyPlant();
        if (assemblyPlantList != null && assemblyPlantList.size() > 0) {
            int size = assemblyPlantList.size();
            Integer total = 0;
            Integer sizeNum = 0;
            DecimalFormat df = null;
            String result = null;

            List<String> cachList = null;

            String whereSql = getWhereSql("so.");
            for (int k = 0; k < size; k++) {
                cachMap = new HashMap<>();
                cachMap.put("name", assemblyPlantList.get(k).get("name"));
                cachMap.put("id", assemblyPlantList.get(k).get("id"));

                total = baseMapper.querTotalSize(whereSql, StringUtils.strTrim(assemblyPlantList.get(k).get("id")));

                sizeNum = baseMapper.querStatusTotalSize(whereSql, StringUtils.strTrim(assemblyPlantList.get(k).get("id")), status);

                df = new DecimalFormat("0.00");

                // A zero total would make the division yield NaN, so it is reported as "0.00"
                // instead; e.g. 1 of 3 rows gives 0.333… formatted as "0.33".
                if (total == 0) {
                    result = df.format(0);
                } else {
                    result = df.format((float) sizeNum / total);
                }
                // The formatted ratio is wrapped in a one-element list under "num".
                cachList = new ArrayList<>();
                cachList.add(result);
                cachMap.put("num", cachList);

                list.add(cachMap);
            }
        }
        return list;
    }

    /**
     * Builds a chart dataset whose first row is a header. Each following row is [department name,
     * unassigned count, assigned count, department id]. The assigned count is the number of
     * distinct user ids on today's project rows for that department, and the unassigned count is
     * the department headcount minus that number.
     */
    @Override
    public List<List<String>> queryPersonnelStatistics(String orgCode) {
        List<List<String>> list = new ArrayList<List<String>>();
        List<String> cachListV = null;
        cachListV = new ArrayList<>();
        cachListV.add("product");
        // Header labels read "unassigned work" and "assigned work", matching the second and third
        // columns of each data row.
        cachListV.add("未分配工作");
        cachListV.add("已分配工作");
        list.add(cachListV);

        // Today's date as yyyy-MM-dd, passed to queryProject as the reference date.
        String startTime = CommonDateUtil.getNowTime("yyyy-MM-dd");

        Map<String, String> cachMap = null;

        List<Map> departList = baseMapper.queryDepartConfig();
        if (departList != null && departList.size() > 0) {
            int size = departList.size();
            int total = 0;
            Map<String, Integer> departNumMap = new HashMap<>();
            Map<String, String> departNameMap = new HashMap<>();
            // Maps department id to a map whose keys are user ids, so a user who appears on
            // several projects is counted once.
            Map<String, Map<String, String>> depUserMap = new HashMap<>();
            String departId = "";
            for (int i = 0; i < size; i++) {
                departId = StringUtils.strTrim(departList.get(i).get("id"));
                total = baseMapper.queryAllMan(departId);
                departNumMap.put(departId, total);
                departNameMap.put(departId, StringUtils.strTrim(departList.get(i).get("name")));
            }

            String whereSql = getWhereSql("p.");

            List<Map> xmList = baseMapper.queryProject(whereSql, startTime);

            String cachDepartId = "";
            String cachUserId = "";
            if (xmList != null && xmList.size() > 0) {
                for (int l = 0; l < xmList.size(); l++) {
                    cachDepartId = StringUtils.strTrim(xmList.get(l).get("departId"));
                    cachUserId = StringUtils.strTrim(xmList.get(l).get("id"));

                    if (depUserMap.containsKey(cachDepartId)) {
                        cachMap = depUserMap.get(cachDepartId);
                    } else {
                        cachMap = new HashMap<>();
                    }
                    cachMap.put(cachUserId, null);

                    depUserMap.put(cachDepartId, cachMap);
                }

            }

            // Rows follow the iteration order of the departNameMap HashMap, not the order of the
            // department query.
            if (departNameMap != null & departNameMap.size() > 0) {
                String cachKey = "";
                Integer cachYyNum = 0;
                for (Map.Entry<String, String> s : departNameMap.entrySet()) {
                    cachKey = s.getKey();
                    cachListV = new ArrayList<>();
                    cachListV.add(departNameMap.get(cachKey));

                    cachMap = depUserMap.get(cachKey);
                    if (cachMap != null && cachMap.size() > 0) {
                        cachYyNum = departNumMap.get(cachKey);
                        // Example: headcount 10 and 4 distinct users on projects gives "6"
                        // unassigned and "4" assigned.
                        cachListV.add((cachYyNum - cachMap.size()) + "");
                        cachListV.add(cachMap.size() + "");
                        System.out.println(departNameMap.get(cachKey) + "          " + cachMap.size());
                    } else {
                        // Departments with no project rows report their whole headcount as
                        // unassigned and "0" as assigned.
                        cachListV.add(departNumMap.get(cachKey) + "");
                        cachListV.add("0");
                    }

                    cachListV.add(cachKey);
                    list.add(cachListV);
                }
            }
        }

        return list;
    }

    /**
     * Returns three parallel lists taken from the queryZjl rows: import_year, srtotal and zctotal.
     * Index i of each list belongs to the same row. With no rows, the three lists are present but
     * empty.
     */
    @Override
    public Map queryZjl() {
        Map returnMap = new HashMap();
        String whereSql = getWhereSql("");
        List<Map> maps = baseMapper.queryZjl(whereSql);
        List<String> yearList = new ArrayList<>();
        List<String> srList = new ArrayList<>();
        List<String> zcList = new ArrayList<>();
        if (maps != null && maps.size() > 0) {
            Map map = null;
            for (int k = 0; k < maps.size(); k++) {
                map = maps.get(k);
                yearList.add(StringUtils.strTrim(map.get("import_year")));
                srList.add(StringUtils.strTrim(map.get("srtotal")));
                zcList.add(StringUtils.strTrim(map.get("zctotal")));
            }
        }
        returnMap.put("yearList", yearList);
        returnMap.put("srList", srList);
        returnMap.put("zcList", zcList);

        return returnMap;
    }


    @Override
    public Map queryZjlMonth(String monthVal) {
        String whereSql = getWhereSql("");
        // parseInt removes leading zeros, so "03" becomes "3" before it is queried with the
        // current year. Non-numeric input throws NumberFormatException.
        int month = Integer.parseInt(monthVal);
        monthVal = month + "";
        Map returnMap = baseMapper.queryZjlMonth(whereSql, monthVal, CommonDateUtil.getNowTime("yyyy"));
        // With no matching row, both totals default to 0, so callers always find the srtotal and
        // zctotal keys.
        if (returnMap == null) {
            returnMap = new HashMap();
            returnMap.put("srtotal", 0);
            returnMap.put("zctotal", 0);
        }
        return returnMap;
    }

    /**
     * Builds its own filter on the fixed "bps." alias. Unlike getWhereSql, a user whose position
     * is not "0" only sees the department equal to the requested orgCode, and only when that code
     * is among their responsible codes.
     */
    @Override
    public Page<ProjectMxStatics> pageByParams(Page<ProjectMxStatics> page, ProjectMxStatics projectMxStatics) {
        LoginUser loginUser = LoginUtil.getLoginUser();
        String whereSql = "";
        if ("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))) {
            whereSql = "  bps.create_user='" + loginUser.getId() + "'";
        } else {
            List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());
            if (list != null && list.size() > 0) {
                String orgCode = projectMxStatics.getOrgCode();
                // When the requested orgCode is blank, whereSql stays empty and the mapper
                // receives an empty fragment.
                if (!"".equals(StringUtils.strTrim(orgCode))) {
                    String departmentCode = "";
                    int size = list.size();
                    List<String> orgList = new ArrayList<>();
                    for (int k = 0; k < size; k++) {
                        if (list.get(k) != null) {
                            departmentCode = StringUtils.strTrim(list.get(k));
                            if (orgCode.equals(departmentCode) && !"".equals(departmentCode)) {
                                orgList.add(departmentCode);
                            }
                        }
                    }
                    // When the requested code is not among the responsible codes, a fixed
                    // create_user comparison is used as the filter.
                    if (orgList == null || orgList.size() == 0) {
                        whereSql = "  bps.create_user='-123'";
                    } else {
                        // Example: orgList [A] yields " (  bps.department_code='A' )". A code
                        // repeated in the responsible list adds another or-clause.
                        whereSql = " (";
                        int orgSize = orgList.size();
                        for (int p = 0; p < orgSize; p++) {
                            if (p == orgSize - 1) {
                                whereSql += "  bps.department_code='" + orgList.get(p) + "'";
                            } else {
                                whereSql += "  bps.department_code='" + orgList.get(p) + "' or ";
                            }
                        }
                        whereSql += " )";
                    }
                }
            } else {
                whereSql = "  bps.create_user='-123'";
            }
        }
        return baseMapper.pageByParams(page, projectMxStatics, whereSql);

    }

    /**
     * Returns two totals for the current year, both scoped with the "cm." alias. The first sums
     * payment_amount over queryYkfpXm rows and the second over queryYdKXm rows. The year is passed
     * as a quoted pattern ending in the % wildcard.
     */
    @Override
    public List<String> queryHtTj() {
        List<String> returnList = new ArrayList<>();
        String year = CommonDateUtil.getNowTime("yyyy");
        String whereSql = getWhereSql("cm.");

        List<Map> fpList = baseMapper.queryYkfpXm(whereSql, "'" + year + "%'");
        String cachPrice = "";
        Double total = 0.0;
        if (fpList != null && fpList.size() > 0) {
            for (int i = 0; i < fpList.size(); i++) {
                cachPrice = StringUtils.strTrim(fpList.get(i).get("payment_amount"));
                if (!"".equals(cachPrice)) {
                    // Commas are stripped as thousands separators, so "1,234.50" parses to 1234.5.
                    // Any other non-numeric text throws NumberFormatException.
                    cachPrice = cachPrice.replaceAll(",", "");
                    total += Double.parseDouble(cachPrice);
                }
            }
            // Double's toString switches to E notation from 10^7 upward, so a sum of ten million
            // is returned as "1.0E7".
            returnList.add(total + "")  ;
        } else {
            returnList.add("0");
        }

        List<Map> dkList = baseMapper.queryYdKXm(whereSql, "'" + year + "%'");
        if (dkList != null && dkList.size() > 0) {
            // Reset because total still holds the first sum.
            total = 0.0;
            for (int i = 0; i < dkList.size(); i++) {
                cachPrice = StringUtils.strTrim(dkList.get(i).get("payment_amount"));
                if (!"".equals(cachPrice)) {
                    cachPrice = cachPrice.replaceAll(",", "");
                    total += Double.parseDouble(cachPrice);
                }
            }
            returnList.add(total + "");
        } else {
            returnList.add("0");
        }

        return returnList;
    }

    /**
     * A status of 2 selects the pageByFinshQyList query; any other status uses pageByQyList. Both
     * are scoped with the "so." alias.
     */
    @Override
    public Page<ProjectMxStatics> pageByQyList(Page<ProjectMxStatics> page, ProjectMxStatics projectMxStatics) {
        String whereSql = getWhereSql("so.");
        if (projectMxStatics.getStatus() == 2) {
            return baseMapper.pageByFinshQyList(page, projectMxStatics, whereSql);
        } else {
            return baseMapper.pageByQyList(page, projectMxStatics, whereSql);
        }
    }


    /**
     * Returns a SQL condition fragment with the alias prefix put before each column. Responsible
     * codes that trim to empty are skipped. Example: prefix "so." with codes A and B gives " (
     * so.department_code='A' or   so.department_code='B' )".
     */
    private String getWhereSql(String prefix) {
        LoginUser loginUser = LoginUtil.getLoginUser();
        String whereSql = "";
        if ("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))) {
            whereSql = "  " + prefix + "create_user='" + loginUser.getId() + "'";
        } else {
            List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());
            if (list != null && list.size() > 0) {
                whereSql = " (";
                String departmentCode = "";
                int size = list.size();
                for (int k = 0; k < size; k++) {
                    departmentCode = StringUtils.strTrim(list.get(k));
                    if (!"".equals(departmentCode)) {
                        // The string " (" doubles as a "no clause yet" marker. " or " is inserted
                        // only before the second and later clauses, and the check after the loop
                        // uses the same marker to detect that no code was added.
                        if (!" (".equals(whereSql)) {
                            whereSql += " or ";
                        }
                        whereSql += "  " + prefix + "department_code='" + departmentCode + "'";
                    }

                }
                // With no usable code, a fixed create_user comparison replaces the empty
                // parenthesis.
                if (" (".equals(whereSql)) {
                    whereSql = "  " + prefix + "create_user='-123'";
                } else {
                    whereSql += " )";
                }
            } else {
                whereSql = "  " + prefix + "create_user='-123'";
            }
        }
        return whereSql;
    }

}
