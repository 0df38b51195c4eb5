/*
 * REST handlers under /scas/supplierCapacity that take request parameters bound into a
 * SupplierCapacityDto and pass them to the injected ISupplierCapacityService. Two GET lists wrap
 * the result of selectList or selectList2 in Result.ok. The excel handler asks the service for a
 * POI Workbook and writes it to a file on the server's disk instead of into the response.
 */
package org.jeecg.modules.scas.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.ss.usermodel.Workbook;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.modules.scas.dto.SupplierCapacityDto;
import org.jeecg.modules.scas.entity.SupplierCapacity;
import org.jeecg.modules.scas.service.ISupplierCapacityService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 供应商产能报表
 */
@Api(tags="供应商产能报表")
@RestController
@RequestMapping("/scas/supplierCapacity")
public class SupplierCapacityController extends JeecgController<SupplierCapacity, ISupplierCapacityService> {
    private static final Logger log = LoggerFactory.getLogger(SupplierCapacityController.class);

    @Autowired
    private ISupplierCapacityService SupplierCapacityService;

    /**
     * 供应商产能报表
     */
    @AutoLog(value = "供应商产能报表查询-通过条件查询")
    @ApiOperation(value="供应商产能报表查询-通过条件查询", notes="供应商产能报表查询-通过条件查询")
    @RequestMapping(value = "/list2", method = RequestMethod.GET)
    public Result<?> list2( SupplierCapacityDto supplierCapacityDto) {
        System.out.println("supplierCapacityDto:" + supplierCapacityDto);
        // Whatever selectList returns is wrapped unchanged in a successful Result; list3 differs
        // only in calling selectList2.
        return Result.ok(SupplierCapacityService.selectList(supplierCapacityDto));
    }

    /**
     * 供应商产能报表
     */
    @AutoLog(value = "供应商产能报表查询-通过条件查询")
    @ApiOperation(value="供应商产能报表查询-通过条件查询", notes="供应商产能报表查询-通过条件查询")
    @RequestMapping(value = "/list3", method = RequestMethod.GET)
    public Result<?> list3( SupplierCapacityDto supplierCapacityDto) {
        System.out.println("supplierCapacityDto:" + supplierCapacityDto);
        return Result.ok(SupplierCapacityService.selectList2(supplierCapacityDto));
    }

    /**
     * 按订单类型导出excel并写入文件
     */
    @AutoLog(value = "成本分配汇总-通过条件excel导出")
    @ApiOperation(value="成本分配汇总-通过条件excel导出", notes="成本分配汇总-通过条件excel导出")
    @RequestMapping(value = "/excel", method = RequestMethod.GET)
    public ModelAndView excel(SupplierCapacityDto supplierCapacityDto, String fileName) {
        ArrayList<Object> array = new ArrayList<>();
        Workbook wb = null;
        // The literal is on the left, so a null order type does not throw and goes to excel2; only
        // an exact match to "采购" uses excel.
        if ("采购".equals(supplierCapacityDto.getIOrderType())) {
            wb = SupplierCapacityService.excel(supplierCapacityDto);
        }
        else{
            wb = SupplierCapacityService.excel2(supplierCapacityDto);
        }
        FileOutputStream fos = null;
        try {
            if (fileName != null){
                fos = new FileOutputStream(new File("d://", new File(fileName).getName()));
            } else {
                fos = new FileOutputStream("d://供应商产能报表测试.xls");
            }
            wb.write(fos);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Returning null sends no view or file body; the workbook exists only as the file written
        // above.
        return null;
    }

}
