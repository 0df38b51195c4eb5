package org.jeecg.modules.jmreport.desreport.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.CommonUtils;
import org.jeecg.modules.jmreport.common.util.DateUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportCategoryDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportLinkDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportShareDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportCategory;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.util.testdata.GenerateTestDataEnum;
import org.jeecg.modules.jmreport.desreport.util.testdata.RandomValueUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {

    private static final Logger log = LoggerFactory.getLogger(JimuReportServiceImpl.class);

    @Autowired
    private JimuReportDbDao reportDbDao;

    @Autowired
    private JimuReportDbParamDao dbParamDao;

    @Autowired
    private JimuReportDao reportDao;

    @Autowired
    private JimuReportDbFieldDao dbFieldDao;

    @Autowired
    private JimuReportShareDao jimuReportShareDao;

    @Autowired
    private JmReportTokenClient jimuTokenClient;

    @Autowired
    private JimuReportLinkDao jimuReportLinkDao;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    @Autowired
    private JimuReportCategoryDao jimuReportCategoryDao;

    /**
     * 根据字段信息自动生成测试数据
     *
     * @param fieldJson 字段信息JSON
     * @return 测试数据列表
     */
    @Override
    public List<Map<String, Object>> generateTestData(String fieldJson) {

        List<Map<String, Object>> list = new ArrayList<>();
        JSONArray array = JSONArray.parseArray(fieldJson);
        // Exactly 10 rows are always produced, whatever the number of fields.
        for (int i = 0; i < 10; i++) {

            Map<String, Object> map = new HashMap<>();
            // Empty entries are skipped. If two entries share a fieldName, the later one
            // overwrites the earlier one in the row.
            for (Object fields : array) {
                if (OkConvertUtils.isNotEmpty(fields)) {

                    JSONObject jsonObject = JSONObject.parseObject(fields.toString());
                    String fieldName = jsonObject.getString("fieldName");
                    String widgetType = jsonObject.getString("widgetType");

                    //根据字段名称查询相对应名称的测试值
                    Object generateData = GenerateTestDataEnum.getValueByFieldName(fieldName);
                    // A value matched by field name takes precedence over the widget type.
                    if (OkConvertUtils.isNotEmpty(generateData)) {
                        //有相符合的值,给本对象设上数值
                        map.put(fieldName, generateData);
                    } else {
                        if ("string".equals(widgetType) || "richText".equals(widgetType)) {
                            // Even rows get boy names and odd rows get girl names, so the
                            // generated rows alternate.
                            String generateName = i % 2 == 0 ? RandomValueUtil.getRandomBoyName() : RandomValueUtil.getRandomGirlName();
                            map.put(fieldName, generateName);
                        } else if ("number".equals(widgetType)) {
                            BigDecimal randomDecimal = RandomValueUtil.getRandomDecimal(0, 100000);
                            map.put(fieldName, randomDecimal);
                        } else if ("date".equals(widgetType)) {
                            String randonTime = RandomValueUtil.getRandomTime();
                            map.put(fieldName, randonTime);
                        } else {
                            String generateName = i % 2 == 0 ? RandomValueUtil.getRandomBoyName() : RandomValueUtil.getRandomGirlName();
                            map.put(fieldName, generateName);
                        }
                    }
                }
            }
            list.add(map);
        }
        return list;
    }


    /**
     * 统计报表总数
     */
    @Override
    public Integer getCount() {
        return reportDao.getCount(null);
    }

    /**
     * 统计填报报表总数
     */
    @Override
    public Integer getSubmitFormCount() {
        return reportDao.getCount(1);
    }

    /**
     * 是否有设计和预览权限
     */
    @Override
    public boolean izAllowDesignAndView(HttpServletRequest request) {
        String[] roles = jimuTokenClient.getRoles(request);
        if (CommonUtils.arrayContains(roles, JmConst.ALLOW_DESIGN_AND_VIEW_ROLE)) {
            return true;
        }
        return false;
    }

    /**
     * 是否有预览权限
     */
    @Override
    public boolean izAllowView(HttpServletRequest request) {
        String[] roles = jimuTokenClient.getRoles(request);
        if (CommonUtils.arrayContains(roles, JmConst.ALLOW_VIEW_ROLE)) {
            return true;
        }
        return false;
    }

    /**
     * 清空回收站：回收站中存在文件夹时不允许清空，否则删除回收站中的报表及其关联数据
     *
     * @param request
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void clearRecycleBin(HttpServletRequest request) {
        // 根据saas模式确定按用户名还是按租户筛选
        String username = "";
        String tenantId = "";
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            // 按创建人筛选，获取当前用户名
            username = jimuTokenClient.getUsername(request);
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            // 多租户模式
            tenantId = jimuTokenClient.getTenantId();
        }

        // Any folder in the recycle bin stops the whole operation before anything is deleted.
        List<String> categoryIds = jimuReportCategoryDao.selectDelReportIds(username, tenantId);
        if (!CollectionUtils.isEmpty(categoryIds)) {
            throw new JimuReportException("清空回收站时，不允许存在文件夹！");
        }

        // The ids are read once and used for every delete below. Because the transaction rolls
        // back on any Exception, a failure in a later delete also undoes the earlier ones.
        List<String> reportIds = reportDao.selectDelReportIds(username, tenantId);

        // 先清理报表关联的资源，再删除报表
        if (!CollectionUtils.isEmpty(reportIds)) {
            // 删除字段
            dbFieldDao.deleteByJmReportIds(reportIds);
            // 删除参数
            dbParamDao.deleteByJmReportIds(reportIds);
            // 删除数据源
            reportDbDao.deleteByJmReportIds(reportIds);
            // 删除报表链接
            jimuReportLinkDao.deleteByJmReportIds(reportIds);
            // 删除分享
            jimuReportShareDao.deleteByJmReportIds(reportIds);
            // 最后删除报表
            reportDao.deleteByReportIds(reportIds);
        }
    }

    /**
     * 编辑报表增强
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public JimuReport editEnhance(JSONObject json) {
        String cssStr = json.getString("cssStr");
        String jsStr = json.getString("jsStr");
        String id = json.getString("id");
        json.getInteger("updateCount");
        JimuReport rp = reportDao.get(id);
        if (rp == null) {
            throw new JimuReportException("报表不存在!");
        }

        rp.setJsStr(jsStr);
        rp.setCssStr(cssStr);
        // All three script fields are overwritten. A key missing from the request sets its field
        // to null.
        String pyStr = json.getString("pyStr");
        rp.setPyStr(pyStr);
        reportDao.update(rp);

        return rp;
    }

    /**
     * 更新报表名称
     *
     * @param report
     */
    @Override
    public void updateNameById(JimuReport report) {

        JimuReport jimuReport = reportDao.get(report.getId());
        if (null == jimuReport) {
            throw new JimuReportException("更新名称失败，未找到报表信息！");
        }

        // Only the id and the name are taken from the incoming report, and its other fields are
        // not passed on to the update.
        JimuReport jm = new JimuReport();
        jm.setId(report.getId());
        jm.setName(report.getName());

        this.updateById(jm);
    }

    /**
     * 递归删除分类树
     *
     * @param reportCategory
     */
    private void deleteCategoryTree(JimuReportCategory reportCategory) {

        if (null != reportCategory) {
            List<String> idList = jimuReportCategoryDao.getIdsByParentId(reportCategory.getId());
            if (!CollectionUtils.isEmpty(idList)) {

                // Only the descendants of reportCategory are removed here; the category passed in
                // is left for the caller to delete.
                jimuReportCategoryDao.deleteBatch(idList);
                jimuReportCategoryDao.completelyDeleteByCategoryIds(idList);

                for (int i = 0; i < idList.size(); i++) {
                    JimuReportCategory category = jimuReportCategoryDao.get(idList.get(i));
                    // Each child found above is handled the same way, so the recursion goes as
                    // deep as the tree. A null category ends that branch.
                    deleteCategoryTree(category);
                }

            }

        }
    }

    /**
     * 从请求参数中取出参数值，日期类型按格式转换；参数中没有时返回默认值
     */
    private String resolveParamValue(String searchFormat, String params, String defValue, String type, String name, Integer mode) {
        if (OkConvertUtils.isNotEmpty(params)) {
            JSONObject jsonObject = JSONObject.parseObject(params);
            // Only the presence of the key is checked. A key holding null returns null on the
            // non-date path instead of the default.
            if (jsonObject.containsKey(name)) {
                if ("date".equals(type)) {

                    //判断参数是否有设置格式，没有的话，设置一个默认值。（表示默认日期格式）
                    if (OkConvertUtils.isEmpty(searchFormat)) {
                        // The fallback pattern is used only when no format is given. The same
                        // pattern is then used both to parse and to format.
                        searchFormat = "yyyy-MM-dd";
                    }

                    try {
                        String value = jsonObject.getString(name);

                        // 将时间字符串解析为 Date
                        Date date = DateUtils.parseDateWithPattern(value, searchFormat);
                        // 按指定格式输出时间
                        defValue = DateUtils.formatAs(date, searchFormat);
                    } catch (ParseException e) {
                        log.error("日期格式化失败:{}", e.getMessage(), e);
                    }
                    // If parsing fails, the supplied default is returned, not the raw request
                    // value.
                    return defValue;
                } else {
                    return jsonObject.getString(name);
                }
            }
        }

        return defValue;
    }

    /**
     * 检查无分页查询返回的数据量是否超过系统限制
     *
     * @param dataList 查询返回的数据列表
     * @param maxRows 数据量最大限制
     * @param biz 业务类型（用于日志）
     * @param reportId 报表标识（用于日志）
     */
    private void checkDataRowLimit(
            List<Map<String, Object>> dataList,
            int maxRows,
            String biz,
            String reportId) {

        // A null or empty list returns at once and writes no log line.
        if (OkConvertUtils.isEmpty(dataList)) {
            return;
        }

        // The size is read before the list is cleared, so the message and the log report the
        // original row count rather than zero.
        int dataSize = dataList.size();

        // Only a count strictly above the limit fails. With maxRows 5000, 5000 rows pass and 5001
        // rows throw.
        if (dataSize > maxRows) {
            // 超限时先释放数据占用的内存
            dataList.clear();
            // dataList is the caller's own list, so clearing it leaves the caller with an empty
            // list before the exception is thrown.
            System.gc();

            String errorMsg = String.format(
                    "无分页查询，数据量超限！查询返回 %d 条记录，超过系统限制 %d 条。",
                    dataSize, maxRows);

            log.warn("------报表【{}】{} 数据量超限警告：查询返回 {} 条记录，超过系统限制 {} 条。" +
                            "建议：1）开启分页模式；2）调整配置参数 jeecg.jmreport.no-page-max-data-rows",
                    reportId, biz, dataSize, maxRows);

            throw new JimuReportException(errorMsg);
        }

        // 日志记录
        log.info("------报表【{}】{} 查询数据量: {} 条", reportId, biz, dataSize);
    }
}
