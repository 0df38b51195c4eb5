/*
 * Serves fixed mock data under /jmreport/test: milk records with optional filters, two orders, sex
 * and political-status dictionaries, user, role and popup lists, and a department tree that loads
 * level by level. The user, role and popup lists are chosen by an id list or by fixed 10-row
 * pages. Every request rebuilds its data from scratch except the submit flow. That flow shares the
 * static submitDataStore: saveSubmitData writes a posted body under a generated short id, and
 * querySubmitData reads it back. A query therefore returns data only after a save in the same
 * running process.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.common.annotation.JimuNoLoginRequired;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.RandomStringUtil;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 测试controller类
 */
@RestController("jimuReportTestController")
@RequestMapping({"/jmreport/test"})
public class MockReportTestController {
    // Used only by the submit query and repeat-check endpoints, which log their incoming
    // parameters through it.
    private static final Logger LOG = LoggerFactory.getLogger(MockReportTestController.class);

    /**
     * 获取牛奶记录
     */
    @JimuNoLoginRequired
    @GetMapping(value = "/getUserMsg")
    public JSONObject getMilkRecords(@RequestParam(name = "cname", required = false) String cname, // 牛奶名称
                                     @RequestParam(name = "did", required = false) String did, // 订单ID
                                     @RequestParam(name = "riqi", required = false) String riqi, // 日期
                                     @RequestParam(name = "riqi_begin", required = false) String riqi_begin,
                                     @RequestParam(name = "riqi_end", required = false) String riqi_end) throws ParseException {

        // Response wrapper; whichever list is chosen at the end is put under its "data" key.
        JSONObject jsonObject = new JSONObject();

        // Raw type so it can be cast to List<JSONObject> in the filter loop and returned unchanged
        // when no filter is given.
        List list = new ArrayList<JSONObject>();
        // 当天
        String format = "";
        // format stays empty unless riqi is given, so the later isNotEmpty(format) checks decide
        // whether a date filter applies.
        if (OkConvertUtils.isNotEmpty(riqi)) {
            // 将yyyy-MM-dd转为yyyy年MM月dd日
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
            // parse throws ParseException for text not in yyyy-MM-dd form; the method declares it
            // rather than catching it, so a badly formed riqi fails the whole request.
            Date parse = format1.parse(riqi);
            SimpleDateFormat date = new SimpleDateFormat("yyyy年MM月dd日");
            // Example: riqi "2022-10-22" becomes "2022年10月22日", the exact text stored on the rows
            // below, so date matching is plain string equality.
            format = date.format(parse);
        }

        // Builds 30 rows in which only cname and ctotal vary with i; e.g. i = 3 gives cname "牛奶3"
        // and ctotal "128箱".
        for (int i = 0; i < 30; i++) {
            JSONObject json = new JSONObject();
            // Each branch below overwrites this id, so every returned row has id "1" or "2", never
            // "2020" plus i.
            json.put("id", "2020" + i);// 订单ID
            json.put("cname", "牛奶" + i);// 牛奶品牌名称
            json.put("cnum", "每箱12瓶");// 每箱数量
            json.put("cprice", "56");// 牛奶单价
            json.put("ctotal", (125 + i) + "箱");// 箱数
            json.put("tp", "7000");// 瓶数
            json.put("dtotal", "1256箱");// 当天总
            json.put("ztotal", "589箱");
            // Rows with i below 15 get date 21 and id "1", rows 16 to 24 get date 22 and id "2",
            // and the rest fall to the last branch with date 23 and id "2".
            if (i < 15) {
                json.put("riqi", "2022年10月21日");// 时间
                json.put("id", "1");
                // dId always equals the row's id, and those values are the same "1" and "2" that
                // getOrders serves.
                json.put("dId", "1");// 关联订单ID
            } else if (i > 15 && i < 25) {
                json.put("riqi", "2022年10月22日");// 时间
                json.put("id", "2");
                json.put("dId", "2");// 关联订单ID
            } else {
                json.put("riqi", "2022年10月23日");// 时间
                json.put("id", "2");
                json.put("dId", "2");// 关联订单ID
            }
            list.add(json);
        }
        // Receives only rows passing the rule below; it is returned whenever any filter parameter
        // is non-empty, even if nothing matched.
        List matchedList = new ArrayList<JSONObject>();
        for (JSONObject js : (List<JSONObject>) list) {
            String js_cname = js.getString("cname");
            String js_riqi = js.getString("riqi");
            String id = js.getString("id");
            // All three filters are ANDed only when all three are set. Otherwise the first
            // non-empty one in the order cname, date, did decides alone, so cname plus riqi
            // without did filters by cname only.
            if (OkConvertUtils.isNotEmpty(cname) && OkConvertUtils.isNotEmpty(format) && OkConvertUtils.isNotEmpty(did)) {
                if (cname.equals(js_cname) && format.equals(js_riqi) && did.equals(id)) {
                    matchedList.add(js);
                }
            } else if (OkConvertUtils.isNotEmpty(cname)) {
                if (cname.equals(js_cname)) {
                    matchedList.add(js);
                }
            } else if (OkConvertUtils.isNotEmpty(format)) {
                if (format.equals(js_riqi)) {
                    matchedList.add(js);
                }
            } else if (OkConvertUtils.isNotEmpty(did)) {
                if (did.equals(id)) {
                    matchedList.add(js);
                }
            }
        }

        // No filter at all returns the full 30 rows. A non-empty riqi always yields a non-empty
        // format or has already thrown, so testing riqi here agrees with the loop's date test.
        if (OkConvertUtils.isNotEmpty(riqi) || OkConvertUtils.isNotEmpty(cname) || OkConvertUtils.isNotEmpty(did)) {
            jsonObject.put("data", matchedList);

        } else {
            jsonObject.put("data", list);
        }
        return jsonObject;

    }

    // 订单数据
    @JimuNoLoginRequired
    @GetMapping(value = "/getOrder")
    public JSONObject getOrders(@RequestParam(value = "id", required = false) String id) {

        // Raw list so both JSONObject orders can be added and placed under "data".
        List list = new ArrayList<JSONObject>();

        JSONObject jsonObject = new JSONObject();

        // An empty or missing id returns both orders, "1" or "2" returns just that one, and any
        // other id leaves data as an empty list.
        if (OkConvertUtils.isEmpty(id) || "1".equals(id)) {
            JSONObject jsonOne = new JSONObject();
            jsonOne.put("id", "1");
            jsonOne.put("dOrderDate", "2021年3月18日");
            jsonOne.put("dGoodsDate", "2021年3月19日");
            jsonOne.put("dGoodsCode", "17612057");
            jsonOne.put("dName", "张三");
            jsonOne.put("dAddress", "北京市海淀区");
            jsonOne.put("dArrivalDate", "2021年3月21日");

            list.add(jsonOne);
        }
        if (OkConvertUtils.isEmpty(id) || "2".equals(id)) {
            JSONObject jsonTwo = new JSONObject();
            jsonTwo.put("id", "2");
            jsonTwo.put("dOrderDate", "2021年4月20日");
            jsonTwo.put("dGoodsDate", "2021年4月21日");
            jsonTwo.put("dGoodsCode", "17612057");
            jsonTwo.put("dName", "李四");
            jsonTwo.put("dAddress", "北京市朝阳区");
            jsonTwo.put("dArrivalDate", "2021年4月23日");

            list.add(jsonTwo);
        }

        jsonObject.put("data", list);
        return jsonObject;
    }

    // 字典
    @JimuNoLoginRequired
    @GetMapping(value = "/getDictSex")
    public List<Object> getSexDict(@RequestParam(name = "dictCode", required = false) String dictCode,
                                   @RequestParam(name = "pageNo", required = false, defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", required = false, defaultValue = "10") Integer pageSize,
                                   @RequestParam(name = "searchText", required = false) String keyword,
                                   @RequestParam(name = "queryAll", required = false) Boolean queryAll,
                                   @RequestParam(name = "initValue", required = false) String initValue) {
        // Holds both sex entries only when dictCode is empty or "sex"; for any other code it stays
        // empty, and page 1 then returns that empty list.
        List<Object> dictList = new ArrayList<>();

        if (OkConvertUtils.isEmpty(dictCode) || "sex".equals(dictCode)) {
            // 性别1男/2女
            Map<String, Object> nameMale = new HashMap<>(5);
            nameMale.put("text", "男");
            nameMale.put("value", "1");
            dictList.add(nameMale);

            Map<String, Object> nameFemale = new HashMap<>(5);
            nameFemale.put("text", "女");
            nameFemale.put("value", "2");
            dictList.add(nameFemale);
        }
        //演示查询
        if ("男".equals(keyword)) {
            // An exact keyword "男" returns only the male entry, regardless of dictCode and pageNo.
            List<Object> list = new ArrayList<>();
            //性别1男
            Map<String, Object> male = new HashMap<>(5);
            male.put("text", "男");
            male.put("value", "1");
            list.add(male);
            return list;

        }
        if ("女".equals(keyword)) {
            List<Object> list = new ArrayList<>();
            //性别2女
            Map<String, Object> female = new HashMap<>(5);
            female.put("text", "女");
            female.put("value", "2");
            list.add(female);
            return list;

        }
        // Any other non-empty keyword, such as "男性", returns an empty list, so search works only
        // on the exact single-character labels.
        if (OkConvertUtils.isNotEmpty(keyword)) {
            return new ArrayList<>();
        }

        //始终只从第一页模拟查询
        if (pageNo >= 2) {
            // Data exists only on page 1, so pageNo 2 or above is empty whatever pageSize is;
            // pageSize, queryAll and initValue are never read.
            return new ArrayList<>();
        }
        return dictList;
    }


    // mock模拟数据 用户列表字典表 获取人员列表
    @GetMapping("/getUserList")
    public Map<String, Object> getUserList(@RequestParam(value = "username", required = false) String username,
                                           @RequestParam(value = "realname", required = false) String realname,
                                           @RequestParam(value = "ids", required = false) String ids,
                                           @RequestParam("queryAll") Boolean queryAll,
                                           @RequestParam(value = "pageNo", required = false, defaultValue = "1") Integer pageNo,
                                           @RequestParam(value = "pageSize", required = false) Integer pageSize) {
        // Twelve users with Integer ids 0 to 11, username "admin" plus i and realname "管理员" plus
        // i.
        List<Map> mapList = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            Map user = new HashMap();
            user.put("username", "admin" + i);// 用户名
            user.put("avatar", "");// 头像
            user.put("realname", "管理员" + i);// 真实人名
            user.put("id", i);// id
            mapList.add(user);
        }
        // A non-empty ids parameter selects users directly and skips paging; each Integer id is
        // compared by its toString against the split strings, so "1,3" returns ids 1 and 3.
        if (OkConvertUtils.isNotEmpty(ids)) {
            // Split does not trim, so "1, 3" matches only id 1 because " 3" equals no id string.
            String[] idArr = ids.split(",");
            List<String> asList = Arrays.asList(idArr);
            mapList = mapList.stream().filter(map -> asList.contains(map.get("id").toString())).collect(Collectors.toList());

        } else {
            // 每页10条，末页不足10条时截到列表末尾
            int fromIndex = Math.min((pageNo - 1) * 10, mapList.size());
            // The page size is fixed at 10 and pageSize is not used. Example with 12 users: page 1
            // gives indexes 0–9, page 2 gives 10–11, and page 3 clamps both bounds to 12 and
            // returns an empty list.
            mapList = mapList.subList(fromIndex, Math.min(pageNo * 10, mapList.size()));
        }
        // The name filter runs after paging, with username taking priority over realname and exact
        // matching only; e.g. username "admin11" on page 1 returns nothing because that user is on
        // page 2.
        List<Map> userList = new ArrayList<>();
        mapList.forEach(user -> {
            if (OkConvertUtils.isNotEmpty(username)) {
                if (username.equals(user.get("username"))) {
                    userList.add(user);
                }
            } else if (OkConvertUtils.isNotEmpty(realname)) {
                if (realname.equals(user.get("realname"))) {
                    userList.add(user);
                }
            } else {
                userList.add(user);
            }

        });
        Map map = new HashMap();
        map.put("data", userList);
        map.put("total", 11);
        return map;
    }

    // Follows getUserList step by step, with twelve roles named "CEO" plus i and a single exact
    // roleName filter in place of the two name filters.
    @GetMapping("/getRoleList")
    public Map<String, Object> getRoleList(@RequestParam(value = "roleName", required = false) String roleName,
                                           @RequestParam(value = "pageNo", required = false, defaultValue = "1") Integer pageNo,
                                           @RequestParam(value = "ids", required = false) String ids,
                                           @RequestParam("queryAll") Boolean queryAll,
                                           @RequestParam(value = "pageSize", required = false) Integer pageSize) {

        List<Map> mapList = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            Map user = new HashMap();
            user.put("id", i);//id
            user.put("roleName", "CEO" + i);//角色名称
            mapList.add(user);
        }
        // Same id lookup as users: comma-split strings compared to each Integer id's text,
        // bypassing paging.
        if (OkConvertUtils.isNotEmpty(ids)) {
            String[] idArr = ids.split(",");
            List<String> asList = Arrays.asList(idArr);
            mapList = mapList.stream().filter(map -> asList.contains(map.get("id").toString())).collect(Collectors.toList());

        } else {
            // 每页10条，末页不足10条时截到列表末尾
            int fromIndex = Math.min((pageNo - 1) * 10, mapList.size());
            // Fixed 10-row pages; page 2 returns CEO10 and CEO11.
            mapList = mapList.subList(fromIndex, Math.min(pageNo * 10, mapList.size()));
        }

        List<Map> userList = new ArrayList<>();
        mapList.forEach(user -> {
            // The roleName match is applied to the current page only, so "CEO11" is found only
            // when pageNo is 2.
            if (OkConvertUtils.isNotEmpty(roleName)) {
                if (roleName.equals(user.get("roleName"))) {
                    userList.add(user);
                }

            } else {
                userList.add(user);
            }

        });
        Map map = new HashMap();
        map.put("data", userList);
        map.put("total", 11);
        return map;
    }

    // Uses the same twelve-row id-or-page selection as getUserList with no name filter, and adds a
    // columns map to the response.
    @GetMapping("/getPopupList")
    public Map<String, Object> getPopupList(@RequestParam(value = "ids", required = false) String ids,
                                            @RequestParam(value = "pageNo", required = false, defaultValue = "1") Integer pageNo,
                                            @RequestParam(value = "pageSize", required = false) Integer pageSize) {
        List<Map> mapList = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            Map user = new HashMap();
            user.put("id", i);
            user.put("name", "王小明" + i);
            // Even ids get "男" and odd ids get "女", e.g. id 3 is "女".
            if (i % 2 == 0) {
                user.put("sex", "男");
            } else {
                user.put("sex", "女");
            }
            user.put("age", "22");
            mapList.add(user);
        }

        if (OkConvertUtils.isNotEmpty(ids)) {
            String[] idArr = ids.split(",");
            List<String> asList = Arrays.asList(idArr);
            mapList = mapList.stream().filter(map -> asList.contains(map.get("id").toString())).collect(Collectors.toList());

        } else {
            // 每页10条，末页不足10条时截到列表末尾
            int fromIndex = Math.min((pageNo - 1) * 10, mapList.size());
            mapList = mapList.subList(fromIndex, Math.min(pageNo * 10, mapList.size()));
        }
        // Its keys are the row keys name, sex, id and age, each paired with a display label.
        Map<String, Object> columns = new HashMap<>();
        columns.put("name", "姓名");
        columns.put("sex", "性别");
        columns.put("id", "编号");
        columns.put("age", "年龄");
        Map map = new HashMap();
        map.put("data", mapList);
        map.put("columns", columns);
        map.put("total", 11);
        return map;
    }

    // 模拟 部门树状
    @GetMapping("/getDepartmentList")
    public Map<String, Object> getDepartmentList(@RequestParam(value = "departName", required = false) String departName,
                                                 @RequestParam(value = "parentId", required = false) String parentId,
                                                 @RequestParam(value = "ids", required = false) String ids) {
        // The literal text "null" counts as absent for all three parameters, so sending "null"
        // gives the same result as omitting the parameter.
        departName = "null".equals(departName) ? null : departName;
        parentId = "null".equals(parentId) ? null : parentId;
        ids = "null".equals(ids) ? null : ids;

        List<Map> mapList = new ArrayList<>();
        // Branches are tried in order: ids, then departName exactly "研发部", then a missing parentId
        // for the root, then parentId "1" for its children. Any other input returns an empty data
        // list.
        if (ids != null && !ids.isEmpty()) {
            // Matching uses substring contains on the raw ids string, so "1,2" adds both the root
            // and 研发部 as flat entries.
            if (ids.contains("1")) {
                Map parentDepartment = new HashMap();
                parentDepartment.put("id", "1");
                parentDepartment.put("departName", "示例总部");
                parentDepartment.put("parentId", "");
                parentDepartment.put("izLeaf", 0);
                mapList.add(parentDepartment);
            }
            if (ids.contains("2")) {
                List<Map> children = new ArrayList<>();
                Map children1 = new HashMap();
                children1.put("id", "2");
                children1.put("departName", "研发部");
                children1.put("parentId", "1");
                children1.put("izLeaf", 1);
                mapList.add(children1);
            }

            if (ids.contains("3")) {
                Map children3 = new HashMap();
                children3.put("id", String.valueOf(2));
                children3.put("departName", "财务部1");
                children3.put("parentId", "1");
                children3.put("izLeaf", 1);
                mapList.add(children3);
            }
        } else if (OkConvertUtils.isNotEmpty(departName) && "研发部".equals(departName)) {
            // A search for exactly "研发部" returns the root with that department nested under a
            // children key, unlike the flat lists from the other branches.
            Map top = new HashMap();
            top.put("id", "1");
            top.put("departName", "示例总部");
            top.put("parentId", "");
            top.put("izLeaf", 0);
            List<Map> children = new ArrayList<>();
            Map children1 = new HashMap();
            children1.put("id", "2");
            children1.put("departName", "研发部");
            children1.put("parentId", "1");
            children1.put("izLeaf", 1);
            children.add(children1);
            top.put("children", children);
            mapList.add(top);

        } else if (OkConvertUtils.isEmpty(parentId)) {
            // study: 如果父级为空，返回父级
            Map map = new HashMap();
            // With no parentId, only the root comes back, with an empty parentId; its children
            // come from a later call with parentId "1".
            map.put("id", "1");
            map.put("departName", "示例总部");
            map.put("parentId", "");
            map.put("izLeaf", 0);
            mapList.add(map);
        } else if ("1".equals(parentId)) {
            // study: 父级为1级，返回子级
            for (int i = 0; i < 2; i++) {
                // Two children: i = 0 gives id "2" named 研发部, and i = 1 gives id "3" named "财务部1";
                // both carry parentId "1".
                Map map = new HashMap();
                if (i == 0) {
                    map.put("id", String.valueOf(i + 2));
                    map.put("departName", "研发部");
                    map.put("parentId", "1");
                    map.put("izLeaf", 1);
                    mapList.add(map);
                } else {
                    map.put("id", String.valueOf(i + 2));
                    map.put("departName", "财务部" + i);
                    map.put("parentId", "1");
                    map.put("izLeaf", 1);
                    mapList.add(map);
                }

            }
        }
        Map map = new HashMap();
        map.put("data", mapList);
        return map;
    }

    /**
     * 存储提交的数据
     */
    public static final Map<String, Map<String, Object>> submitDataStore = new HashMap<>();


    // Stores the whole posted body in the shared static map under a new short id and returns a
    // one-element list holding that id. Entries are never removed.
    @JimuNoLoginRequired
    @PostMapping(value = "/submit/handle")
    public Result<?> saveSubmitData(@RequestBody Map<String, Object> jmLinkData) {
        //1.记录传递过来的数据
        List<String> dataIds = new ArrayList<>();
        // Each call draws a fresh id, so posting the same body twice creates two separate entries.
        String dataId = RandomStringUtil.getInstance().generateShortUuid();
        submitDataStore.put(dataId,jmLinkData);
        dataIds.add(dataId);
        return Result.OK(dataIds);
    }

    // Reads back bodies that saveSubmitData stored, by the ids it returned.
    @JimuNoLoginRequired
    @GetMapping(value = "/submit/handle")
    public Result<?> querySubmitData(@RequestParam(name = "dataIds") List<String> dataIds) {
        LOG.info("开始查询数据{}", dataIds);
        Map<String, Object> dbData = new HashMap<>();
        // Each pass replaces dbData, so the result is the entry for the last id in dataIds, or
        // null if that id was never saved.
        for (String id : dataIds) {
            dbData = submitDataStore.get(id);
        }
        return Result.OK(dbData);
    }



    // Logs field, value and dataId and returns true without reading submitDataStore, so every
    // value passes this check.
    @JimuNoLoginRequired
    @GetMapping(value = "/submit/handle/repeat/check")
    public Result<?> checkRepeatSubmit(@RequestParam(name = "field") String field, @RequestParam(name = "value") String value, @RequestParam(name = "dataId") String dataId) {
        //2.验证数据是否重复

        //2.1返回是否通过
        LOG.info("开始检查重复{}-{}-{}", field, value,dataId);
        return Result.OK(true);
    }

    // 模拟字典数据
    // 政治面貌字典
    @JimuNoLoginRequired
    @GetMapping(value = "/submit/dict/political")
    public List<Object> getPoliticalDict(@RequestParam(name = "dictCode", required = false) String dictCode,
                                         @RequestParam(name = "pageNo", required = false, defaultValue = "1") Integer pageNo,
                                         @RequestParam(name = "pageSize", required = false, defaultValue = "10") Integer pageSize,
                                         @RequestParam(name = "searchText", required = false) String keyword,
                                         @RequestParam(name = "queryAll", required = false) Boolean queryAll) {
        // Fills three political-status entries with Integer values 0, 1 and 2, unlike the string
        // values in getSexDict. They are filled only when dictCode is empty or "sex".
        List<Object> dictList = new ArrayList<>();

        if (OkConvertUtils.isEmpty(dictCode) || "sex".equals(dictCode)) {
            Map<String, Object> m1 = new HashMap<>(5);
            m1.put("text", "群众");
            m1.put("value", 0);
            dictList.add(m1);

            Map<String, Object> m2 = new HashMap<>(5);
            m2.put("text", "团员");
            m2.put("value", 1);
            dictList.add(m2);

            Map<String, Object> m3 = new HashMap<>(5);
            m3.put("text", "党员");
            m3.put("value", 2);
            dictList.add(m3);
        }

        // Only the exact keyword "群" matches and returns 群众. Any other non-empty keyword, or
        // pageNo 2 and above, returns an empty list.
        if ("群".equals(keyword)) {
            List<Object> list = new ArrayList<>();
            Map<String, Object> m1 = new HashMap<>(5);
            m1.put("text", "群众");
            m1.put("value", 0);
            list.add(m1);
            return list;

        }
        if (OkConvertUtils.isNotEmpty(keyword)) {
            return new ArrayList<>();
        }

        //始终只从第一页模拟查询
        if (pageNo >= 2) {
            return new ArrayList<>();
        }
        return dictList;
    }


    /**
     * 测试翻译
     */
    @JimuNoLoginRequired
    @GetMapping(value = "/test/i18n")
    public Result<?> testI18n() {
        // Looks up the text for key jm.api.test.success through JimuI18nUtils and passes it with
        // true to Result.OK.
        return Result.OK(JimuI18nUtils.get("jm.api.test.success"), true);
    }

}
