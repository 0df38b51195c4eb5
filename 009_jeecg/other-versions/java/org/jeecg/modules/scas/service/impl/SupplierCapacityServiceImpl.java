/*
 * Serves the supplier capacity report from the "multi-one" datasource, which every method here
 * names in its @DS annotation. The two list queries pass the DTO straight to the mapper. The two
 * export methods use only the DTO's excel type. It picks one of three parameterless mapper queries
 * and the grouping columns that match it, then four shared columns are appended. Both lists go to
 * ExcelExportUtil, which builds the Workbook.
 */
package org.jeecg.modules.scas.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;
import org.jeecg.modules.scas.dto.SupplierCapacityDto;
import org.jeecg.modules.scas.entity.SupplierCapacity;
import org.jeecg.modules.scas.mapper.SupplierCapacityMapper;
import org.jeecg.modules.scas.service.ISupplierCapacityService;
import org.jeecgframework.poi.excel.ExcelExportUtil;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.entity.params.ExcelExportEntity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SupplierCapacityServiceImpl extends ServiceImpl<SupplierCapacityMapper, SupplierCapacity>
        implements ISupplierCapacityService {


    /**
     * Queries go through this injected mapper rather than through the baseMapper inherited from
     * ServiceImpl.
     */
    @Autowired
    SupplierCapacityMapper supplierCapacityMapper;

    /**
     * 使用 multi-one 数据源
     */
    @DS("multi-one")
    @Override
    public List<SupplierCapacity> selectList(SupplierCapacityDto supplierCapacityDto) {
        // The service adds nothing of its own; any filtering by the DTO's fields happens inside
        // the mapper's select query.
        return supplierCapacityMapper.select(supplierCapacityDto);
    }


    /**
     * 使用 multi-one 数据源
     */
    @DS("multi-one")
    @Override
    public List<SupplierCapacity> selectList2(SupplierCapacityDto supplierCapacityDto) {
        // Same as selectList but delegates to the mapper's second query, select2.
        return supplierCapacityMapper.select2(supplierCapacityDto);
    }


    /**
     * 使用 multi-one 数据源
     */
    @DS("multi-one")
    @Override
    public Workbook excel(SupplierCapacityDto supplierCapacityDto) {
        List<ExcelExportEntity> entityList = new ArrayList<ExcelExportEntity>();
        // Selects the layout: 3 gives department only, 2 gives supplier only, and every other
        // value, such as 1 or 0, falls to the combined department-and-supplier layout.
        int row = supplierCapacityDto.getExcelType();
        // Each row map must carry keys matching the column keys declared below (cDepCode,
        // cVenCode, arriveMonth, and so on), or those cells stay empty.
        List<Map<String, Object>> dataList = null;
        //存在部门，不存在供应商
        if (row == 3) {
            dataList = supplierCapacityMapper.excel3();
            // The column entity ties the header label to the "cDepCode" key in each row map, with
            // width 30.
            ExcelExportEntity departmentCode = new ExcelExportEntity("部门", "cDepCode", 30);
            entityList.add(departmentCode);
            //存在供应商，不存在部门
        } else if (row == 2) {
            dataList = supplierCapacityMapper.excel2();
            ExcelExportEntity supplierCode = new ExcelExportEntity("供应商", "cVenCode", 30);
            entityList.add(supplierCode);
            //既存在供应商，也存在部门
        } else {
            dataList = supplierCapacityMapper.excel1();
            ExcelExportEntity departmentCode = new ExcelExportEntity("部门", "cDepCode", 30);
            entityList.add(departmentCode);
            ExcelExportEntity supplierCode = new ExcelExportEntity("供应商", "cVenCode", 30);
            entityList.add(supplierCode);
        }
        // These four columns follow the grouping columns in every layout. A type-3 export has five
        // columns (部门, 月份, 数量, 累计入库数量, 系数), a type-2 export also has five, and the default layout
        // has six.
        ExcelExportEntity arriveMonth = new ExcelExportEntity("月份", "arriveMonth", 30);
        entityList.add(arriveMonth);
        ExcelExportEntity plan_ReceiveQuantity1 = new ExcelExportEntity("数量", "iQuantity", 30);
        entityList.add(plan_ReceiveQuantity1);
        ExcelExportEntity realReceiptQuantity1 = new ExcelExportEntity("累计入库数量", "iReceivedQTY", 30);
        entityList.add(realReceiptQuantity1);
        ExcelExportEntity completionRate1 = new ExcelExportEntity("系数", "coefficient", 30);
        entityList.add(completionRate1);

        // The title and the sheet name are the same fixed text. The Workbook is only returned, so
        // the caller must write it to a response or file.
        return ExcelExportUtil.exportExcel(new ExportParams("供应商产能报表测试",
                "供应商产能报表测试"), entityList, dataList);
    }

    /**
     * 使用 multi-one 数据源
     */
    @DS("multi-one")
    @Override
    public Workbook excel2(SupplierCapacityDto supplierCapacityDto) {
        List<ExcelExportEntity> entityList = new ArrayList<ExcelExportEntity>();
        // Uses the same layout rules as excel, but reads excel6, excel5 and excel4 where excel
        // reads excel3, excel2 and excel1. The columns built are identical.
        int row = supplierCapacityDto.getExcelType();
        List<Map<String, Object>> dataList = null;
        //存在部门，不存在供应商
        if (row == 3) {
            dataList = supplierCapacityMapper.excel6();
            ExcelExportEntity departmentCode = new ExcelExportEntity("部门", "cDepCode", 30);
            entityList.add(departmentCode);
            //存在供应商，不存在部门
        } else if (row == 2) {
            dataList = supplierCapacityMapper.excel5();
            ExcelExportEntity supplierCode = new ExcelExportEntity("供应商", "cVenCode", 30);
            entityList.add(supplierCode);
            //既存在供应商，也存在部门
        } else {
            dataList = supplierCapacityMapper.excel4();
            ExcelExportEntity departmentCode = new ExcelExportEntity("部门", "cDepCode", 30);
            entityList.add(departmentCode);
            ExcelExportEntity supplierCode = new ExcelExportEntity("供应商", "cVenCode", 30);
            entityList.add(supplierCode);
        }
        ExcelExportEntity arriveMonth = new ExcelExportEntity("月份", "arriveMonth", 30);
        entityList.add(arriveMonth);
        ExcelExportEntity plan_ReceiveQuantity1 = new ExcelExportEntity("数量", "iQuantity", 30);
        entityList.add(plan_ReceiveQuantity1);
        ExcelExportEntity realReceiptQuantity1 = new ExcelExportEntity("累计入库数量", "iReceivedQTY", 30);
        entityList.add(realReceiptQuantity1);
        ExcelExportEntity completionRate1 = new ExcelExportEntity("系数", "coefficient", 30);
        entityList.add(completionRate1);

        // Both export methods use the same title, so only the data source tells their files apart.
        return ExcelExportUtil.exportExcel(new ExportParams("供应商产能报表测试",
                "供应商产能报表测试"), entityList, dataList);
    }


}
