/*
 * Lambda query wrapper that also carries page number and size, so one object holds both the filter
 * conditions and the paging that BaseServiceImpl.pageList reads.
 */
package org.jeecg.modules.jmreport.common.base.query;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import javax.servlet.http.HttpServletRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jeecg.modules.jmreport.common.util.CommonUtils;

@Data
@EqualsAndHashCode(callSuper = false)
public class CriteriaQuery<T> extends LambdaQueryWrapper<T> {
    private Integer pageNo =1;
    private Integer pageSize = 10;

    public CriteriaQuery() {
    }

    public CriteriaQuery(HttpServletRequest request) {
        this.pageNo = CommonUtils.getIntParameter(request, "pageNo", 1);
        this.pageSize = CommonUtils.getIntParameter(request, "pageSize", 10);
    }

    public CriteriaQuery(Integer pageNo, Integer pageSize) {
        // Null or below 1 falls back to page 1 and a null or non-positive size to 10, so (0, -5)
        // gives page 1 of size 10.
        this.pageNo = (ObjectUtil.isNotEmpty(pageNo) && pageNo >= 1 ? pageNo : 1);
        this.pageSize = (ObjectUtil.isNotEmpty(pageSize) && pageSize > 0 ? pageSize : 10);
    }

}
