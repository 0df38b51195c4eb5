/*
 * Base MyBatis-Plus service whose pageList turns a CriteriaQuery into one paged query.
 */
package org.jeecg.modules.jmreport.common.base.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.base.mapper.JmSuperMapper;
import org.jeecg.modules.jmreport.common.base.query.CriteriaQuery;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.springframework.beans.factory.annotation.Autowired;

public class BaseServiceImpl<M extends JmSuperMapper<T>, T> extends ServiceImpl<M, T> {
    @Autowired
    public HttpServletRequest request;

    public Result pageList(CriteriaQuery cq) {
        // Page number and size come from the criteria; the criteria itself is then passed as the
        // wrapper, so its conditions filter the page, which Result.OK wraps.
        Page<T> page = new Page<>(cq.getPageNo(), cq.getPageSize());
        return Result.OK(page(page, cq));
    }
}
