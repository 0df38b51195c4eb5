/*
 * Service over process-form binding rows. Its four query methods hand their argument to the mapper
 * of the same name. The two table-name lookups reduce the mapper's list to a single name through
 * first().
 */
package org.jeecg.modules.extbpm.process.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessFormMapper;
import org.jeecg.modules.extbpm.process.service.IExtActProcessFormService;
import org.springframework.stereotype.Service;

/**
 * 流程表单关联: the forms and form tables that the process designs run on
 */
@Service("extActProcessFormService")
public class ExtActProcessFormServiceImpl extends ServiceImpl<ExtActProcessFormMapper, ExtActProcessForm> implements IExtActProcessFormService {

    @Override
    public List<String> queryFormTypeByProcessid(String processId) {
        return baseMapper.queryFormTypeByProcessid(processId);
    }

    @Override
    public List<Map<String, String>> queryFieldByOnlineCode(String onlineCode) {
        return baseMapper.queryFieldByOnlineCode(onlineCode);
    }

    /**
     * The mapper returns a list, so a process bound to several forms gives the first table name
     * here.
     */
    @Override
    public String queryFormTableNameByProcessId(String processId) {
        return first(baseMapper.queryFormTableNameByProcessId(processId));
    }

    @Override
    public String queryOnlineFormTableNameByProcessId(String processId) {
        return first(baseMapper.queryOnlineFormTableNameByProcessId(processId));
    }

    /**
     * Gives null for a null or empty list and otherwise element 0, so any later matches are
     * ignored and callers must handle null.
     */
    private static String first(List<String> names) {
        return names == null || names.isEmpty() ? null : names.get(0);
    }
}
