/*
 * Manages multi-sheet reports. The "default" sheet is not a row: its JSON lives in the report's
 * own jsonStr, and every other sheet is a JimuReportSheet row whose sheetOrder sign places it
 * before (negative) or after (positive) the default. The methods set the report's isMultiSheet
 * flag and jsonStr only on the passed object, and nothing here writes the report itself, so the
 * caller must save it. Sheet rows are inserted, updated and deleted through JimuReportSheetDao.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportSheetDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportSheet;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportSheetService;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sheet服务实现类
 * 用于管理Excel多Sheet功能的CRUD操作
 */
@Service("jimuReportSheetServiceImpl")
public class SheetServiceImpl implements IJimuReportSheetService {

    @Autowired
    private JimuReportSheetDao reportSheetDao;

    /**
     * 获取报表的所有Sheet列表（包括默认Sheet）
     *
     * @param report 报表对象
     * @return Sheet列表
     */
    @Override
    public List<JimuReportSheet> getAllSheets(JimuReport report) {
        // The list is built as: sheets with negative order, then a synthetic "default" sheet, then
        // sheets with positive order, each group in DAO order. A row with sheetOrder 0 appears in
        // neither group and is left out.
        List<JimuReportSheet> result = new ArrayList<>();
        List<JimuReportSheet> dbSheets = reportSheetDao.selectByReportId(report.getId());

        // 复制数据库中的Sheet列表
        List<JimuReportSheet> sheets = new ArrayList<>();
        if (dbSheets != null && dbSheets.size() > 0) {
            sheets.addAll(dbSheets);
        }

        // 添加默认Sheet（id为default，jsonStr为report的jsonStr）
        JimuReportSheet defaultSheet = new JimuReportSheet();
        defaultSheet.setId("default");
        defaultSheet.setSheetName("默认Sheet");
        defaultSheet.setSheetOrder(0);
        defaultSheet.setJsonStrJson(report.getJsonStrJson());

        // 按顺序组合
        // 先添加负排序的Sheet
        for (JimuReportSheet sheet : sheets) {
            if (sheet.getSheetOrder() < 0) {
                result.add(sheet);
            }
        }
        // 再添加默认Sheet
        result.add(defaultSheet);
        // 最后添加正排序的Sheet
        for (JimuReportSheet sheet : sheets) {
            if (sheet.getSheetOrder() > 0) {
                result.add(sheet);
            }
        }

        return result;
    }

    /**
     * 获取指定Sheet的JSON数据
     *
     * @param report 报表对象
     * @param sheetId Sheet ID（可为null或default表示默认Sheet）
     * @return Sheet的JSON数据
     */
    @Override
    public JSONObject getSheetJsonStr(JimuReport report, String sheetId) {
        // 如果是默认Sheet或sheetId为空，返回report的jsonStr
        if (OkConvertUtils.isEmpty(sheetId) || "default".equals(sheetId)) {
            // A blank id or "default" maps to the report's jsonStr with no DB lookup.
            return report.getJsonStrJson();
        }

        // 查询指定Sheet
        JimuReportSheet sheet = reportSheetDao.getByReportIdAndSheetId(report.getId(), sheetId);
        if (sheet != null) {
            // As a side effect the sheet's name is recorded on the report. An unknown id falls
            // back to the default JSON without setting a name.
            report.setCurrentSheetName(sheet.getSheetName());
            return sheet.getJsonStrJson();
        }

        // 如果Sheet不存在，返回默认Sheet的数据
        return report.getJsonStrJson();
    }

    /**
     * 保存指定Sheet的JSON数据
     *
     * @param report 报表对象
     * @param sheetId Sheet ID（可为null或default表示默认Sheet）
     * @param sheetJsonStr Sheet的JSON数据
     * @param sheetName Sheet名称（可选）
     * @param sheetOrder Sheet顺序（可选）
     */
    @Override
    public void saveSheetJsonStr(JimuReport report, String sheetId, JSONObject sheetJsonStr,
                                  String sheetName, String sheetOrder) {
        // 如果是默认Sheet或sheetId为空，保存到report
        if (OkConvertUtils.isEmpty(sheetId) || "default".equals(sheetId)) {
            // When the last extra sheet has been removed, the report is switched back to
            // single-sheet mode. The change is made only on the in-memory report.
            report.setJsonStrJson(sheetJsonStr);

            // 检查是否需要重置isMultiSheet标志
            // 如果report是多Sheet模式但数据库中没有其他Sheet记录，则重置为0
            if (report.getIsMultiSheet() != null && report.getIsMultiSheet() == 1) {
                int count = reportSheetDao.countByReportId(report.getId());
                if (count == 0) {
                    report.setIsMultiSheet(0);
                }
            }
            return;
        }

        // 查询是否已存在该Sheet
        JimuReportSheet existingSheet = reportSheetDao.getByReportIdAndSheetId(report.getId(), sheetId);

        Date now = new Date();
        // An unknown sheetId creates a row under that id. The name and order default to the row
        // count plus one; for example with 2 rows the new sheet becomes "Sheet3" with order 3.
        // Both counts are taken before the insert, so they agree.
        if (existingSheet == null) {
            // 创建新Sheet
            JimuReportSheet newSheet = new JimuReportSheet();
            newSheet.setId(sheetId);
            newSheet.setReportId(report.getId());
            newSheet.setSheetName("Sheet" + (countSheets(report) + 1));
            if (OkConvertUtils.isNotEmpty(sheetName)) {
                newSheet.setSheetName(sheetName);
            }
            newSheet.setSheetOrder(countSheets(report) + 1);
            // An order string that does not parse is ignored and the count-based order is kept.
            if (OkConvertUtils.isNotEmpty(sheetOrder)) {
                try {
                    newSheet.setSheetOrder(Integer.parseInt(sheetOrder));
                } catch (NumberFormatException e) {
                    // 忽略解析错误
                }
            }
            newSheet.setCreateTime(now);
            newSheet.setJsonStrJson(sheetJsonStr);
            newSheet.setUpdateTime(now);
            reportSheetDao.insert(newSheet);

            // 标记报表为多Sheet模式
            report.setIsMultiSheet(1);
        } else {
            // 更新已存在的Sheet
            existingSheet.setJsonStrJson(sheetJsonStr);
            existingSheet.setUpdateTime(now);
            reportSheetDao.update(existingSheet);
        }
    }

    /**
     * 删除指定Sheet
     *
     * @param report 报表对象
     * @param sheetId Sheet ID
     */
    @Override
    public void deleteSheet(JimuReport report, String sheetId) {
        if ("default".equals(sheetId)) {
            throw new JimuReportException("不能删除默认Sheet");
        }

        // Deleting an unknown id does nothing. After a deletion that leaves no rows, isMultiSheet
        // is cleared on the report object.
        JimuReportSheet sheet = reportSheetDao.getByReportIdAndSheetId(report.getId(), sheetId);
        if (sheet != null) {
            reportSheetDao.deleteById(sheet.getId());

            // 如果删除后只剩默认Sheet，取消多Sheet标记
            int count = reportSheetDao.countByReportId(report.getId());
            if (count == 0) {
                report.setIsMultiSheet(0);
            }
        }
    }

    /**
     * 添加新Sheet
     *
     * @param report 报表对象
     * @param sheetName Sheet名称
     * @param sheetOrder Sheet顺序（可为null，自动计算）
     * @return 新Sheet的ID
     */
    @Override
    public String addSheet(JimuReport report, String sheetName, Integer sheetOrder) {
        String sheetId = String.valueOf(SnowflakeIdWorker.generateId());

        JimuReportSheet sheet = new JimuReportSheet();
        Date now = new Date();
        sheet.setId(sheetId);
        sheet.setReportId(report.getId());
        sheet.setSheetName(sheetName);
        // Without an explicit order the new sheet goes after the others by row count; for example
        // rows at -1 and 1 give order 3. Negative-order rows are counted as well.
        if (sheetOrder != null) {
            sheet.setSheetOrder(sheetOrder);
        } else {
            sheet.setSheetOrder(countSheets(report) + 1);
        }
        // The raw string "{}" is stored as the new sheet's empty content, where other paths set
        // the parsed JSON.
        sheet.setJsonStr("{}");
        sheet.setCreateTime(now);
        sheet.setUpdateTime(now);
        reportSheetDao.insert(sheet);

        // 标记报表为多Sheet模式
        report.setIsMultiSheet(1);

        return sheetId;
    }

    /**
     * 重命名Sheet
     *
     * @param report 报表对象
     * @param sheetId Sheet ID
     * @param sheetName Sheet新名称
     */
    @Override
    public void renameSheet(JimuReport report, String sheetId, String sheetName) {
        // The default sheet has no row to rename; unknown ids are ignored.
        if ("default".equals(sheetId)) {
            throw new JimuReportException("不能重命名默认Sheet");
        }

        JimuReportSheet sheet = reportSheetDao.getByReportIdAndSheetId(report.getId(), sheetId);
        if (sheet != null) {
            sheet.setSheetName(sheetName);
            sheet.setUpdateTime(new Date());
            reportSheetDao.update(sheet);
        }
    }

    /**
     * 调整Sheet顺序
     * 在Sheet列表中，正数表示在默认Sheet之后，负数表示在默认Sheet之前
     *
     * @param report 报表对象
     * @param sheetIds 排序后的Sheet ID列表（包含default）
     */
    @Override
    public void reorderSheets(JimuReport report, List<String> sheetIds) {
        // With no sheet rows there is nothing to renumber.
        List<JimuReportSheet> sheets = reportSheetDao.selectByReportId(report.getId());
        if (sheets == null || sheets.size() == 0) {
            return;
        }

        // 找到default在列表中的位置
        int defaultIndex = sheetIds.indexOf("default");

        Date now = new Date();
        // 为每个数据库中的Sheet计算新的顺序值
        for (int i = 0; i < sheetIds.size(); i++) {
            String sheetId = sheetIds.get(i);
            if ("default".equals(sheetId)) {
                continue;
            }

            // Ids that are not stored are skipped, and stored sheets missing from the list keep
            // their old order.
            for (JimuReportSheet sheet : sheets) {
                if (sheetId.equals(sheet.getId())) {
                    int newOrder;
                    if (defaultIndex == -1) {
                        // 默认Sheet不存在，按位置+1作为顺序
                        newOrder = i + 1;
                    } else if (i < defaultIndex) {
                        // Sheet在默认Sheet之前，-(距离)作为顺序
                        newOrder = -(defaultIndex - i);
                    } else {
                        // Sheet在默认Sheet之后，(距离)作为顺序
                        newOrder = i - defaultIndex;
                    }
                    sheet.setSheetOrder(newOrder);
                    sheet.setUpdateTime(now);
                    reportSheetDao.update(sheet);
                    break;
                }
            }
        }
    }

    /**
     * 判断报表是否为多Sheet模式
     *
     * @param report 报表对象
     * @return 是否为多Sheet模式
     */
    @Override
    public boolean isMultiSheet(JimuReport report) {
        // A null flag counts as single-sheet.
        return report.getIsMultiSheet() != null && report.getIsMultiSheet() == 1;
    }

    /**
     * 获取Sheet数量（不包括默认Sheet）
     */
    private int countSheets(JimuReport report) {
        // Counts only the stored rows, so the default sheet is never included.
        return reportSheetDao.countByReportId(report.getId());
    }

}
