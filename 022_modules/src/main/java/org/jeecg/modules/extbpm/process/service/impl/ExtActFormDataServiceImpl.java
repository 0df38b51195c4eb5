/*
 * Updates the approval-status field of workflow-bound data and reads designer-form data for the
 * front end. The three status entry points differ in how they choose a target. A designer form
 * goes through updateDesformAndOnlineDataStatus, which also updates the form's related online
 * table. A plain business table is updated by id through the mapper. Every table and column name
 * passes through checkIdentifier first, and each boolean update method returns true whenever it
 * returns normally.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.sql.Blob;
import java.sql.Clob;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;
import org.jeecg.modules.extbpm.process.entity.ExtActFlowData;
import org.jeecg.modules.extbpm.process.mapper.ExtActDesignFlowDataMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActFlowDataMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessMapper;
import org.jeecg.modules.extbpm.process.pojo.DesignFormVo;
import org.jeecg.modules.extbpm.process.service.IExtActFormDataService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * @Description: 表单对外服务实现类
 */
@Slf4j
@Service("extAcFormDataServiceImpl")
public class ExtActFormDataServiceImpl extends ServiceImpl<ExtActFlowDataMapper, ExtActFlowData> implements IExtActFormDataService {

    /**
     * Same rule as in the flow-data service: one or two dot-separated parts made of letters,
     * digits and underscores.
     */
    private static final Pattern SQL_IDENTIFIER = Pattern.compile("^[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)?$");

    @Autowired
    private ExtActProcessMapper extActProcessMapper;

    @Autowired
    private ExtActDesignFlowDataMapper extActDesignFlowDataMapper;

    @Lazy
    @Autowired
    private IDesformBaseApi desformBaseApi;

    @Override
    public boolean updateBpmStatusByRelationCode(String relationCode, String tableName, String dataId, String bpmStatusField, String status) {
        // A null relationCode becomes empty so that startsWith can run; an empty code never has
        // the designer prefix, so it takes the business-table path.
        if (relationCode == null) {
            relationCode = "";
        }
        // 如果是内置的设计器表单
        if (relationCode.startsWith(ProcessConstants.DESFORM_FLOW_CODE_PREFIX)) {
            if (oConvertUtils.isEmpty(bpmStatusField)) {
                // The lower-case default is the key used in the designer data; the table update
                // below upper-cases it.
                bpmStatusField = "bpm_status";
            }
            // 修改表单设计器的数据和在线表的数据
            updateDesformAndOnlineDataStatus(tableName, dataId, bpmStatusField, status);
        }

        // 处理需要更新业务表的状态
        // 判断relationCode不是设计器表单前缀开头，或者表名等于EXT_ACT_DESIGN_FLOW_DATA时，修改
        tableName = tableName.toUpperCase();
        // Both branches run for a designer flow whose table is EXT_ACT_DESIGN_FLOW_DATA: the
        // designer and online data are updated above, then the flow data row itself. The
        // comparison is case-insensitive because tableName was upper-cased; the tables are named in lower case.
        if (!relationCode.startsWith(ProcessConstants.DESFORM_FLOW_CODE_PREFIX) || "EXT_ACT_DESIGN_FLOW_DATA".equals(tableName)) {
            String col = bpmStatusField.toUpperCase();
            if (oConvertUtils.isEmpty(col)) {
                col = "BPM_STATUS";
            }
            // For example, table EXT_ACT_DESIGN_FLOW_DATA and field bpm_status reach the mapper as
            // ext_act_design_flow_data and BPM_STATUS.
            extActProcessMapper.updateBpmStatusById(checkIdentifier(tableName.toLowerCase()), dataId, checkIdentifier(col.toUpperCase()), status);
        }
        return true;
    }

    /**
     * formType picks the path. The designer type updates designer and online data and treats
     * tableName as the designer form code. The online and custom types update tableName directly.
     * Any other value updates nothing and still returns true. This method applies no default field
     * name.
     */
    @Override
    public boolean updateBpmStatusByFormType(String formType, String tableName, String dataId, String bpmStatusField, String status) {
        //如果是表单设计器的表单
        if (ProcessConstants.FORM_TYPE_DESFORM.equals(formType)) {
            //修改表单设计器的数据和在线表的数据
            this.updateDesformAndOnlineDataStatus(tableName, dataId, bpmStatusField, status);
        }

        //处理需要更新业务表的状态
        tableName = tableName.toUpperCase();
        if (ProcessConstants.FORM_TYPE_ONLINE.equals(formType) || ProcessConstants.FORM_TYPE_CUSTOM.equals(formType)) {
            String col = bpmStatusField.toUpperCase();
            extActProcessMapper.updateBpmStatusById(checkIdentifier(tableName.toLowerCase()), dataId, checkIdentifier(col.toUpperCase()), status);
        }
        return true;
    }

    /**
     * 通过表单设计器的code更新数据，如果传递的是online的表名，则直接更新online的表的数据
     *
     * @param desFormCode  表单设计器的code,也可能是数据库名称
     * @param tableName
     * @param desformDataId
     * @param bpmStatusField
     * @param status
     * @return
     */
    @Override
    public boolean updateBpmStatusByDesFormCode(String desFormCode, String tableName, String desformDataId, String bpmStatusField, String status) {
        // A non-empty designer code takes priority and tableName is ignored; only an empty code
        // falls back to updating tableName by desformDataId.
        if (oConvertUtils.isNotEmpty(desFormCode))
        {
            if (oConvertUtils.isEmpty(bpmStatusField)) {
                bpmStatusField = "bpm_status";
            }
            this.updateDesformAndOnlineDataStatus(desFormCode, desformDataId, bpmStatusField, status);
        } else {
            tableName = tableName.toUpperCase();
            String col = bpmStatusField.toUpperCase();
            // An empty field name gives an empty upper-cased string, so the default column is
            // chosen here.
            if (oConvertUtils.isEmpty(col)) {
                col = "BPM_STATUS";
            }
            extActProcessMapper.updateBpmStatusById(checkIdentifier(tableName.toLowerCase()), desformDataId, checkIdentifier(col.toUpperCase()), status);
        }
        return true;
    }

    /**
     * 修改表单设计器的数据和在线表的数据
     *
     * @param desFormCode
     * @param bpmDesDataId
     * @param bpmStatusField
     * @param status
     */
    @Override
    public void updateDesformAndOnlineDataStatus(String desFormCode, String bpmDesDataId, String bpmStatusField, String status) {
        // Every caller may arrive without a field name, so the default is applied again here.
        if (oConvertUtils.isEmpty(bpmStatusField)) {
            bpmStatusField = "bpm_status";
        }
        // 1.先修改设计器的数据
        JSONObject jsonData = new JSONObject();
        jsonData.put(bpmStatusField, status);
        // The designer record is updated first and then read back below; the read supplies the
        // online data id that links it to its online-table row.
        desformBaseApi.updateDataById(desFormCode, bpmDesDataId, jsonData);

        // 2.查询表单设计器的数据，通过 form code 查询表名称
        String dbTableName = extActDesignFlowDataMapper.getDesignFormRelationTableName(desFormCode);

        //查询表单设计器的数据
        DesignFormDataVo designFormDataDto = desformBaseApi.getDataById(desFormCode, bpmDesDataId);
        // 更新表单设计器在线表的数据
        log.debug("----  流程结束监听，修改表单设计器的数据  ---");
        log.debug("--- dbTableName： " + dbTableName);
        log.debug("--- bpmDesDataId： " + bpmDesDataId);
        log.debug("--- col： " + bpmStatusField);
        String onlineFormDataId = designFormDataDto != null ? designFormDataDto.getOnlineFormDataId() : null;
        // The online table is updated only when the form has a related table and the record
        // carries an online data id. The same field name is used there in upper case, so
        // bpm_status becomes BPM_STATUS.
        if (oConvertUtils.isNotEmpty(dbTableName) && designFormDataDto != null && oConvertUtils.isNotEmpty(onlineFormDataId)) {
            log.debug("--- designFormDataDto.getOnlineFormDataId()： " + onlineFormDataId);
            extActProcessMapper.updateBpmStatusById(checkIdentifier(dbTableName.toLowerCase()), onlineFormDataId, checkIdentifier(bpmStatusField.toUpperCase()), status);
        }
    }

    /**
     * Returns the name unchanged when it matches SQL_IDENTIFIER and throws
     * IllegalArgumentException otherwise, null included.
     */
    private static String checkIdentifier(String name) {
        if (name == null || !SQL_IDENTIFIER.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid identifier: " + name);
        }
        return name;
    }

    @Override
    public DesignFormVo getDesignForm(String desformCode, String appId, Integer tenantId) {
        return extActDesignFlowDataMapper.getDesignForm(desformCode, appId,tenantId);
    }

    /**
     * 获取jsonData字段的数据
     */
    @Override
    public Map<String, Object> getJsonDataById(String desFormCode, String id) {
        Map<String, Object> result = new HashMap<>();
        // An unknown record, or one without data, yields an empty map rather than null.
        DesignFormDataVo designFormDataVo = desformBaseApi.getDataById(desFormCode, id);
        if (designFormDataVo == null || designFormDataVo.getDesformData() == null) {
            return result;
        }
        for (Map.Entry<String, Object> entry : designFormDataVo.getDesformData().entrySet()) {
            //判断如果是Clob 或者Blob类型的不返回给前台
            if (entry.getValue() != null && (entry.getValue() instanceof Clob || entry.getValue() instanceof Blob)) {
                continue;
            }
            // Keys are lower-cased, so BPM_STATUS and bpm_status land on the same key and
            // whichever comes later in iteration wins.
            result.put(entry.getKey().toLowerCase(), entry.getValue());
        }
        return result;
    }
}
