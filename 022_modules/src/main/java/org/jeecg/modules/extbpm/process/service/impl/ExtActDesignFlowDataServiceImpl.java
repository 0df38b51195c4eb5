/*
 * Saves a designer-form flow record and starts a workflow for it. It also lists designer-form
 * flows through the mapper. saveAndStartDesFormMutilProcess reads the designer record and takes
 * the table name and title from it. It then saves the flow row with processing status and fills
 * the record's data map with system keys that point back at that row. Finally it hands the map,
 * the form settings and the current user's name to the process service. All of this runs in one
 * transaction, so a failure after the save rolls the new row back.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import javax.servlet.http.HttpServletRequest;

import java.util.List;

import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.assignee.FlowUtil;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;
import org.jeecg.modules.extbpm.process.entity.ExtActDesignFlowData;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.exception.ProcessException;
import org.jeecg.modules.extbpm.process.mapper.ExtActDesignFlowDataMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessFormMapper;
import org.jeecg.modules.extbpm.process.pojo.DesFormFlowDTO;
import org.jeecg.modules.extbpm.process.service.IExtActDesignFlowDataService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("extActDesignFlowDataService")
public class ExtActDesignFlowDataServiceImpl extends ServiceImpl<ExtActDesignFlowDataMapper, ExtActDesignFlowData> implements IExtActDesignFlowDataService {

    @Autowired
    private IExtActProcessService extActProcessService;

    @Autowired
    private ExtActProcessFormMapper extActProcessFormMapper;

    @Lazy
    @Autowired
    private IDesformBaseApi desformBaseApi;

    @Override
    public List<DesFormFlowDTO> getDesFormFlows() {
        return baseMapper.getDesFormFlows();
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public String saveAndStartDesFormMutilProcess(ExtActDesignFlowData extActDesignFlowData, HttpServletRequest request) {
        // 1.获取表单设计器的数据
        DesignFormDataVo designFormDataVo = desformBaseApi.getDataById(extActDesignFlowData.getDesformCode(), extActDesignFlowData.getDesformDataId());
        // The designer record's online table code becomes this row's table name, and is stored
        // before the row is saved.
        extActDesignFlowData.setTableName(designFormDataVo.getOnlineFormCode());

        JSONObject dataForm = designFormDataVo.getDesformData();
        // 2.计算流程标题
        String bizTitle = FlowUtil.resolveExpression(designFormDataVo.getDesformData(), extActDesignFlowData.getTitleExp());
        extActDesignFlowData.setBpmTitle(bizTitle);
        // 3.更新流程和状态
        extActDesignFlowData.setBpmStatus(ProcessConstants.BPM_STATUS_PROCESSING);

        // The id is read only after save, and an empty id is rejected below; because of
        // rollbackFor = Exception.class, any later exception also undoes this insert.
        save(extActDesignFlowData);
        // 判断业务参数是否存在
        String flowCode = extActDesignFlowData.getFlowCode();
        String id = extActDesignFlowData.getId();
        // 表单地址固定为表单设计器详情页
        String formUrl = "{{DOMAIN_URL}}/desform/detail/" + extActDesignFlowData.getDesformCode() + "/" + extActDesignFlowData.getDesformDataId() + "?token={{TOKEN}}";
        String formUrlMobile = "{{DOMAIN_URL}}/desform/detail/" + extActDesignFlowData.getDesformCode() + "/" + extActDesignFlowData.getDesformDataId() + "?token={{TOKEN}}";

        if (oConvertUtils.isEmpty(flowCode)) {
            throw new ProcessException("flowCode参数不能为空");
        }

        if (oConvertUtils.isEmpty(id)) {
            throw new ProcessException("id参数不能为空");
        }
        if (oConvertUtils.isEmpty(formUrl)) {
            throw new ProcessException("formUrl参数不能为空");
        }

        // 获取流程表单信息
        ExtActProcessForm extActProcessForm = null;
        String username = "";
        // Everything inside this try ends in the catch below and leaves as a ProcessException with
        // one generic message. That includes a lookup that finds no form, where selectOne returns
        // null and getFormType then throws, and the unsupported-type check.
        try {
            //根据编码获取对应的表单信息
            LambdaQueryWrapper<ExtActProcessForm> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(ExtActProcessForm::getRelationCode, flowCode);
            extActProcessForm = extActProcessFormMapper.selectOne(queryWrapper);
            if (!ProcessConstants.FORM_TYPE_DESFORM.equals(extActProcessForm.getFormType())) {
                throw new ProcessException("该请求不支持该业务");
            }
            // 重置dataForm里面的系统参数
            dataForm.put(ProcessConstants.BPM_TABLE_NAME, "EXT_ACT_DESIGN_FLOW_DATA");
            dataForm.put(ProcessConstants.BPM_DATA_ID, id);
            dataForm.put(ProcessConstants.BPM_FORM_URL, formUrl);
            // 移动端地址为空时，公用pc端表单地址
            if (oConvertUtils.isNotEmpty(formUrlMobile)) {
                dataForm.put(ProcessConstants.BPM_FORM_URL_MOBILE, formUrlMobile);
            } else {
                dataForm.put(ProcessConstants.BPM_FORM_URL_MOBILE, formUrl);
            }

            // The user name is taken from the request's token and passed to
            // startDesFormMutilProcess.
            username = JwtUtil.getUserNameByToken(request);

        } catch (Exception e) {
            e.printStackTrace();
            throw new ProcessException("获取流程信息异常");
        }
        log.debug("---- 发起流程方法 -- startDesFormMutilProcess----id------" + id);
        log.debug("---- 发起流程方法 -- startDesFormMutilProcess----dataForm------" + dataForm);
        log.debug("---- 发起流程方法 -- startDesFormMutilProcess----extActProcessForm------" + extActProcessForm);
        log.debug("---- 发起流程方法 -- startDesFormMutilProcess----username------" + username);
        // The value returned is the saved flow-data row's id, not the designer data id.
        extActProcessService.startDesFormMutilProcess(username, id, dataForm, extActProcessForm);
        return extActDesignFlowData.getId();
    }

    @Override
    public List<DesFormFlowDTO> getDesFormFlowsByProcType(String procType) {
        return baseMapper.getDesFormFlowsByProcType(procType);
    }
}
