/*
 * Saves a design-form flow record and starts a workflow for it inside one transaction, and lists
 * design-form flows through the mapper. The start path loads the form data through the design-form
 * API, fills in the table name, the title from the title expression and the processing status, and
 * saves the record. It then checks the flow code, looks up the process form bound to that code and
 * adds the routing keys to the form data. Finally it hands the result to the process service. Any
 * exception rolls back the saved row.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.util.FlowExpressionUtils;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;
import org.jeecg.modules.extbpm.process.entity.ExtActDesignFlowData;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.exception.BpmException;
import org.jeecg.modules.extbpm.process.mapper.ExtActDesignFlowDataMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessFormMapper;
import org.jeecg.modules.extbpm.process.pojo.DesFormFlowDTO;
import org.jeecg.modules.extbpm.process.service.IExtActDesignFlowDataService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 表单设计器流程表
 */
@Service("extActDesignFlowDataService")
public class ExtActDesignFlowDataServiceImpl extends ServiceImpl<ExtActDesignFlowDataMapper, ExtActDesignFlowData> implements IExtActDesignFlowDataService {

    @Autowired
    private IExtActProcessService extActProcessService;

    @Autowired
    private ExtActProcessFormMapper extActProcessFormMapper;

    @Autowired
    @Lazy
    private IDesformBaseApi desformBaseApi;

    @Override
    public List<DesFormFlowDTO> getDesFormFlows() {
        return baseMapper.getDesFormFlows();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public String saveAndStartDesFormMutilProcess(ExtActDesignFlowData extActDesignFlowData, HttpServletRequest request) {
        // 查询表单数据
        DesignFormDataVo designFormDataVo = desformBaseApi.getDataById(extActDesignFlowData.getDesformCode(), extActDesignFlowData.getDesformDataId());
        extActDesignFlowData.setTableName(designFormDataVo.getOnlineFormCode());
        // 获取表单数据
        JSONObject dataForm = designFormDataVo.getDesformData();
        // 标题赋值 解析titleExp表达式，取出表单中的数据 赋值给title
        String bizTitle = FlowExpressionUtils.evalExpression(designFormDataVo.getDesformData(),extActDesignFlowData.getTitleExp());
        extActDesignFlowData.setBpmTitle(bizTitle);
        // 流程提交之后，流程状态改为审批中
        extActDesignFlowData.setBpmStatus(ProcessConstants.BPM_STATUS_PROCESSING);
        // 保存信息
        this.save(extActDesignFlowData);

        String flowCode = extActDesignFlowData.getFlowCode();
        // The id is read after save, so it holds the key assigned on insert, and that key is what
        // the process links to.
        String id = extActDesignFlowData.getId();
        // Both addresses keep the DOMAIN_URL and TOKEN placeholders unresolved, and the mobile
        // address is the same as the desktop one.
        String formUrl = "{{DOMAIN_URL}}/desform/detail/" + extActDesignFlowData.getDesformCode() + "/" + extActDesignFlowData.getDesformDataId() + "?token={{TOKEN}}";
        String formUrlMobile = "{{DOMAIN_URL}}/desform/detail/" + extActDesignFlowData.getDesformCode() + "/" + extActDesignFlowData.getDesformDataId() + "?token={{TOKEN}}";
        if (oConvertUtils.isEmpty(flowCode)) {
            throw new BpmException("flowCode参数不能为空");
        }
        if (oConvertUtils.isEmpty(id)) {
            throw new BpmException("id参数不能为空");
        }
        if (oConvertUtils.isEmpty(formUrl)) {
            throw new BpmException("formUrl参数不能为空");
        }

        ExtActProcessForm extActProcessForm = null;
        String username = "";

        //根据流程查询流程表单
        try {
            LambdaQueryWrapper<ExtActProcessForm> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(ExtActProcessForm::getRelationCode, flowCode);
            // selectOne expects at most one form bound to the flow code; if none exists,
            // getFormType below throws a NullPointerException, which the catch turns into the
            // generic error.
            extActProcessForm = extActProcessFormMapper.selectOne(queryWrapper);
            // 仅处理设计器表单
            if (!ProcessConstants.FORM_TYPE_DESFORM.equals(extActProcessForm.getFormType())) {
                // Being inside the try, this specific exception is also caught below and replaced
                // by the generic "获取流程信息异常" message.
                throw new BpmException("该请求不支持该业务");
            }

            //表单数据中写入表名、数据ID、表单地址
            dataForm.put(ProcessConstants.TABLE_NAME_KEY, "EXT_ACT_DESIGN_FLOW_DATA");
            dataForm.put(ProcessConstants.DATA_ID_KEY, id);
            dataForm.put(ProcessConstants.FORM_URL_KEY, formUrl);
            // 手机端表单跳转地址
            if (oConvertUtils.isNotEmpty(formUrlMobile)) {
                dataForm.put(ProcessConstants.FORM_URL_MOBILE_KEY, formUrlMobile);
            } else {
                dataForm.put(ProcessConstants.FORM_URL_MOBILE_KEY, formUrl);
            }

            // 查询当前用户 账号信息
            username = JwtUtil.getUserNameByToken(request);
        } catch (Exception e) {
            e.printStackTrace();
            throw new BpmException("获取流程信息异常");
        }

        log.debug("---- 发起流程方法 -- startDesFormMutilProcess----id------" + id);
        log.debug("---- 发起流程方法 -- startDesFormMutilProcess----dataForm------" + dataForm);
        log.debug("---- 发起流程方法 -- startDesFormMutilProcess----extActProcessForm------" + extActProcessForm);
        log.debug("---- 发起流程方法 -- startDesFormMutilProcess----username------" + username);

        //发起流程
        extActProcessService.startDesFormMutilProcess(username, id, dataForm, extActProcessForm);
        return extActDesignFlowData.getId();
    }

    @Override
    public List<DesFormFlowDTO> getDesFormFlowsByProcType(String procType) {
        // Same mapper lookup as getDesFormFlows, restricted to the given procType.
        return baseMapper.getDesFormFlowsByProcType(procType);
    }

}
