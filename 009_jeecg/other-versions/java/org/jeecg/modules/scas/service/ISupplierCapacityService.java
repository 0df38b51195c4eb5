package org.jeecg.modules.scas.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.jeecg.modules.scas.dto.SupplierCapacityDto;
import org.jeecg.modules.scas.entity.SupplierCapacity;

/**
 * Report queries and Excel exports share one DTO. Each numbered variant keeps the signature of its
 * unnumbered counterpart, so callers can switch between them without other changes.
 */
public interface ISupplierCapacityService extends IService<SupplierCapacity> {


    /**
     * 供应商产能报表
     *
     * @param supplierCapacityDto
     * @return List<SupplierCapacity>
     */
    List<SupplierCapacity> selectList(SupplierCapacityDto supplierCapacityDto);


    /**
     * 供应商产能报表查询2
     *
     * @param supplierCapacityDto
     * @return List<SupplierCapacity>
     */
    List<SupplierCapacity> selectList2(SupplierCapacityDto supplierCapacityDto);


    /**
     * 导出供应商产能报表
     *
     * @param supplierCapacityDto
     * @return Workbook
     */
    Workbook excel(SupplierCapacityDto supplierCapacityDto);

    /**
     * 导出供应商产能报表2
     *
     * @param supplierCapacityDto
     * @return Workbook
     */
    Workbook excel2(SupplierCapacityDto supplierCapacityDto);



}
