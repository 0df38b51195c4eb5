/*
 * Fills a Word template with one form record and returns the filled document as bytes.
 * renderWordForProcess loads the form's fields, including the children of linked records and five
 * system fields. It registers approval comments and then each field in the shared poi-tl
 * configuration, and compiles the template against renderParams. Plain fields get their values at
 * once. Sub-tables and approval comments get DataHolder lambdas that fetch data only when the
 * engine calls them, with sub-table rows cached per model in subDataCache. Every bind adds to
 * configureBuilder and renderParams, so all binding must happen before compile.
 */
package org.jeecg.modules.online.desform.word;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.config.ConfigureBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.bpm.api.IBpmBaseExtApi;
import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.render.data.DataHolder;
import org.jeecg.modules.online.desform.render.DateRenderPolicy;
import org.jeecg.modules.online.desform.render.ImageListRenderPolicy;
import org.jeecg.modules.online.desform.render.WrappedCollectionTableRenderPolicy;
import org.jeecg.modules.online.desform.render.CollectionTableRenderPolicy;
import org.jeecg.modules.online.desform.render.policy.DesformRenderPolicy;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;

/**
 * 表单数据导出为word文件
 */
@Slf4j
public class WordTemplateExporter {

    private final String desformCode;

    private final String dataId;

    /**
     * These are the record's values, keyed by field model; plain and image fields on the main form
     * read from here.
     */
    private final JSONObject desformData;

    /**
     * It is built from the form code only, with no id, and is passed to every sub-table query.
     */
    private final IdOrCodeParam idOrCodeParam;

    /**
     * This collects one render policy per template tag and is built once, when the template is
     * compiled.
     */
    private final ConfigureBuilder configureBuilder = Configure.builder();

    /**
     * Maps each template tag to a value or a DataHolder; the whole map is handed to render.
     */
    private final Map<String, Object> renderParams = new HashMap<>();

    /**
     * Holds sub-table rows per sub model and is filled on demand by the lambda in bindSubTable.
     */
    Map<String, List<JSONObject>> subDataCache = new HashMap<>();

    private final JeecgBaseConfig baseConfig;

    private final IDesignFormService designFormService;

    private final IDesignFormDataService designFormDataService;

    private final IBpmBaseExtApi bpmBaseExtApi;

    private static final String APPROVAL_COMMENTS_KEY = "approvalComments";

    public WordTemplateExporter(String desformCode, String dataId, JSONObject desformData) {
        this.desformCode = desformCode;
        this.dataId = dataId;
        this.desformData = desformData;
        this.idOrCodeParam = new IdOrCodeParam(null, desformCode);

        // The constructor takes only data, so the services are fetched from the Spring context.
        this.baseConfig = SpringContextUtils.getBean(JeecgBaseConfig.class);
        this.designFormService = SpringContextUtils.getBean(IDesignFormService.class);
        this.designFormDataService = SpringContextUtils.getBean(IDesignFormDataService.class);
        this.bpmBaseExtApi = SpringContextUtils.getBean(IBpmBaseExtApi.class);
    }

    public byte[] renderWord(byte[] wordBytes) {
        // With no process id, the approval comments tag shows a notice instead of rows.
        return renderWordForProcess(wordBytes, null);
    }

    public byte[] renderWordForProcess(byte[] wordTplBytes, String procInstId) {
        JSONArray desformWidgets = getDesformWidgets();
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // Approval comments are bound first, so a form field whose model is also
            // approvalComments would replace that value in renderParams.
            bindApprovalComments(procInstId);
            bindWidgets(desformWidgets);
            // 渲染并写入输出流
            XWPFTemplate.compile(new ByteArrayInputStream(wordTplBytes), configureBuilder.build())
                    .render(renderParams)
                    .write(outputStream);

            return outputStream.toByteArray();
        } catch (JeecgBootBizTipException e) {
            throw e;
        } catch (Exception e) {
            if (e.getCause() instanceof JeecgBootBizTipException) {
                throw (JeecgBootBizTipException) e.getCause();
            }
            log.error("生成word模板失败！", e);
            throw new JeecgBootBizTipException("生成word模板失败！");
        }
    }

    private JSONArray getDesformWidgets() {
        return loadWidgets(desformCode, true);
    }

    private JSONArray loadWidgets(String desformCode, boolean subTable) {
        JSONObject result = designFormService.getEfficientFieldsByCode(desformCode, subTable, false);
        // A null result returns an empty array without the system fields.
        if (result == null) {
            return new JSONArray();
        }

        JSONArray fields = result.getJSONArray("fields");
        fields = fields == null ? new JSONArray() : fields;
        // Only the top level expands linked records; their children are loaded with subTable
        // false, so nesting stops after one level.
        if (subTable && CollectionUtils.isNotEmpty(fields)) {
            for (int i = 0; i < fields.size(); i++) {
                JSONObject field = fields.getJSONObject(i);
                if (WidgetTypes.LINK_RECORD.compare(field.getString("type"))) {
                    String sourceCode = field.getJSONObject("options").getString("sourceCode");
                    field.put("children", this.loadWidgets(sourceCode, false));
                }
            }
        }
        // System columns are appended at every level, so templates can use create_by and the other
        // system fields on the main form and in sub-table rows.
        fields.add(createSystemField(WidgetTypes.SELECT_USER.getType(), "create_by"));
        fields.add(createSystemField(WidgetTypes.DATE.getType(), "create_time"));
        fields.add(createSystemField(WidgetTypes.SELECT_USER.getType(), "update_by"));
        fields.add(createSystemField(WidgetTypes.DATE.getType(), "update_time"));
        fields.add(createSystemField(WidgetTypes.INPUT.getType(), "bpm_status"));

        return fields;
    }

    private JSONObject createSystemField(String type, String model) {
        JSONObject field = new JSONObject();
        field.put("type", type);
        field.put("name", type);
        field.put("key", model);
        field.put("model", model);
        field.put("options", new JSONObject());
        return field;
    }

    /**
     * 处理流程审批意见
     *
     * @param procInstId 流程实例ID
     */
    private void bindApprovalComments(String procInstId) {
        // Outside a process the tag gets an empty list and a plain collection table policy that
        // shows a notice.
        if (oConvertUtils.isEmpty(procInstId)) {
            CollectionTableRenderPolicy<Void> policy = new CollectionTableRenderPolicy<>();
            policy.setEmptyMsg("非流程内套打，无法展示审批意见");
            configureBuilder.bind(APPROVAL_COMMENTS_KEY, policy);

            renderParams.put(APPROVAL_COMMENTS_KEY, Collections.emptyList());
            return;
        }

        try {
            WrappedCollectionTableRenderPolicy<Void> policy = new WrappedCollectionTableRenderPolicy<>();
            policy.setEmptyMsg("该流程暂无审批意见记录");
            // Comments are fetched only when the engine reaches the tag; a null or failed response
            // gives an empty list, which shows the empty message.
            DataHolder lambdaMethod = () -> {
                Result res = bpmBaseExtApi.getProcessApprovalComments(null, procInstId);
                if (res != null && res.isSuccess()) {
                    return (List) res.getResult();
                }
                return Collections.emptyList();
            };

            // Each comment row has its own configuration, so approvalTime in every row is rendered
            // through the date policy.
            Configure config = Configure.builder()
                    .bind("approvalTime", DateRenderPolicy.DEFAULT_INSTANCE)
                    .build();
            policy.setConfigure(config);
            configureBuilder.bind(APPROVAL_COMMENTS_KEY, policy);
            renderParams.put(APPROVAL_COMMENTS_KEY, lambdaMethod);
        } catch (Exception e) {
            log.error("处理审批意见失败: {}", e.getMessage(), e);
        }
    }

    public void bindWidgets(JSONArray desformWidgets) {
        if (CollectionUtils.isEmpty(desformWidgets)) {
            return;
        }

        for (int i = 0; i < desformWidgets.size(); i++) {
            JSONObject widget = desformWidgets.getJSONObject(i);
            String type = widget.getString("type");
            String model = widget.getString("model");
            JSONObject options = widget.getJSONObject("options");
            // Both sub-table designs and linked records render as tables bound under the field's
            // model. A sub-table design uses its model as the sub form code, and a linked record
            // uses sourceCode from its options.
            if (WidgetTypes.SUB_TABLE_DESIGN.compare(type) || WidgetTypes.LINK_RECORD.compare(type)) {
                JSONArray subWidgets = widget.getJSONArray("children");
                String subCode;
                if (WidgetTypes.SUB_TABLE_DESIGN.compare(type)) {
                    subCode = model;
                } else {
                    // 关联记录使用来源表单编码
                    subCode = options.getString("sourceCode");
                }
                this.bindSubTable(model, subCode, subWidgets);
            } else {
                // All other widgets bind into the main configuration as top-level fields.
                bindWidget(configureBuilder, type, model, false);
            }
        }
    }

    /**
     * 绑定子表数据
     */
    private void bindSubTable(String subModel, String subCode, JSONArray subWidgets) {
        WrappedCollectionTableRenderPolicy<Void> policy = new WrappedCollectionTableRenderPolicy<>();
        ConfigureBuilder subCB = Configure.builder();

        for (int i = 0; i < subWidgets.size(); i++) {
            JSONObject widget = subWidgets.getJSONObject(i);
            String type = widget.getString("type");
            String model = widget.getString("model");
            bindWidget(subCB, type, model, true);
        }

        policy.setConfigure(subCB.build());
        configureBuilder.bind(subModel, policy);
        // An empty list counts as not cached, so a sub-table with no rows is queried again each
        // time the lambda runs.
        DataHolder lambdaMethod = () -> {
            List subData = this.subDataCache.get(subModel);
            if (CollectionUtils.isEmpty(subData)) {
                try {
                    subData = designFormDataService.queryJmReportSubDataById(this.idOrCodeParam, this.dataId, subCode, subModel);
                } catch (Exception e) {
                    // When the query fails, the table gets no rows and the policy's empty message
                    // is changed to report the failure.
                    log.warn("查询子表数据失败: {}", e.getMessage(), e);
                    subData = new ArrayList<>();
                    policy.setEmptyMsg("子表数据查询失败");
                }
                this.subDataCache.put(subModel, subData);
            }

            return subData;
        };

        renderParams.put(subModel, lambdaMethod);
    }

    private void bindWidget(ConfigureBuilder customCB, String type, String model, boolean isManySub) {
        if (WidgetTypes.IMGUPLOAD.compare(type)) {
            ImageListRenderPolicy policy = new ImageListRenderPolicy(baseConfig);
            customCB.bind(model, policy);
            // 图片渲染 子表数据
            if (isManySub) {
                // Images in sub-table rows use a fixed size of 25 by 25. Their values come from
                // each row, so nothing is put into renderParams.
                policy.setSize(25, 25);
            } else {
                // Main-form images pass the raw stored value to the image policy.
                renderParams.put(model, this.desformData.get(model));
            }
        } else {
            if (isManySub) {
                // Sub-table cells get a policy per field, because their values come from each row
                // and not from renderParams.
                DesformRenderPolicy policy = new DesformRenderPolicy(model);
                customCB.bind(model, policy);
            } else {
                // 从表单数据中取字段值
                Object val = DesformRenderPolicy.resolveValue(this.desformData, model);
                // 渲染表单数据
                renderParams.put(model, val);
            }
        }
    }
}
