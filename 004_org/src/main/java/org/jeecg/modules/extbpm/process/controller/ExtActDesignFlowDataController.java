/*
 * Links form-designer data records to workflow processes over REST. The list endpoint shows only
 * the caller's records and can resolve a flowCode filter through process keys to form relation
 * codes. The add endpoint saves a record as a draft, then tries to save a process draft, and that
 * second step may fail on its own. Starting a process goes through the service, and Flowable and
 * BpmException failures are turned into readable messages. Edit recomputes only the title, and
 * delete is limited to the creator. The other endpoints query by id and export to or import from
 * Excel.
 */
package org.jeecg.modules.extbpm.process.controller;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.flowable.common.engine.api.FlowableException;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.util.FlowExpressionUtils;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;
import org.jeecg.modules.extbpm.process.entity.ExtActDesignFlowData;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.exception.BpmException;
import org.jeecg.modules.extbpm.process.pojo.DesFormFlowDTO;
import org.jeecg.modules.extbpm.process.pojo.ProcessLinkInfoDTO;
import org.jeecg.modules.extbpm.process.service.IExtActDesignFlowDataService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessFormService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.jeecgframework.poi.excel.ExcelImportUtil;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.entity.ImportParams;
import org.jeecgframework.poi.excel.view.JeecgEntityExcelView;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * <p>
 * 表单设计器对接流程 前端控制器
 *
 */
@Slf4j
@Tag(name = "自定义表单流程对接")
@RestController("extActDesignFlowData")
@RequestMapping("/act/process/extActDesignFlowData")
public class ExtActDesignFlowDataController{
	 /**
	  * Holds the form-flow records that every endpoint here pages, saves, updates, removes or
	  * exports.
	  */
	 @Autowired
	 private IExtActDesignFlowDataService extActDesignFlowDataService;
    /**
     * Used by listPage to find process ids by key, and by add to save the process draft.
     */
    @Autowired
    private IExtActProcessService extActProcessService;

	 /**
	  * Process-form configurations that map a process id to a relation code; listPage and add read
	  * them.
	  */
	 @Autowired
     private IExtActProcessFormService extActProcessFormService;

    /**
     * Injected as a lazy proxy that resolves on first use; add and edit call it to load the
     * designer form data that the title is computed from.
     */
    @Lazy
    @Autowired
    private IDesformBaseApi desformBaseApi;

	 /**
	  * 分页列表查询
	  * @param extActDesignFlowData
	  * @param pageNo
	  * @param pageSize
	  * @param req
	  * @return
	  */
	 @GetMapping(value = "/list")
     public Result<IPage<ExtActDesignFlowData>> listPage(ExtActDesignFlowData extActDesignFlowData,
                                                         @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                                                         @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
                                                         HttpServletRequest req){
         Result<IPage<ExtActDesignFlowData>> result = new Result<IPage<ExtActDesignFlowData>>();
         String flowCodeQuery = extActDesignFlowData.getFlowCode();//flowCode：可能是流程的Key，也可能是表单的关联编码
         if(oConvertUtils.isNotEmpty(flowCodeQuery)){
             // Cleared so that QueryGenerator builds no exact-match condition of its own on
             // flowCode; the saved flowCode value is applied as a custom condition further down.
             extActDesignFlowData.setFlowCode(null);
         }
         QueryWrapper<ExtActDesignFlowData> queryWrapper = QueryGenerator.initQueryWrapper(extActDesignFlowData, req.getParameterMap());
         //仅显示当前用户创建的自定义表单
         String username = JwtUtil.getUserNameByToken(req);
         queryWrapper.lambda().eq(ExtActDesignFlowData::getCreateBy, username);
         // Resolution runs in two stages: process key, then process ids, then distinct relation
         // codes of the linked forms; the record's flowCode is matched against those codes.
         if (oConvertUtils.isNotEmpty(flowCodeQuery)) {
             // 根据流程Key查询流程
             LambdaQueryWrapper<ExtActProcess> processQuery = new LambdaQueryWrapper<>();
             processQuery.select(ExtActProcess::getId);
             // The key is a partial match, so the input "leave" finds processes with keys such as
             // "leave_apply" and "leave_cancel", and the forms of all of them count.
             processQuery.like(ExtActProcess::getProcessKey, flowCodeQuery);
             List<String> processIds = new ArrayList<>();
             List<ExtActProcess> actProcessList = extActProcessService.list(processQuery);
             for (ExtActProcess process: actProcessList) {
                 processIds.add(process.getId());
             }
             // 查询对应flowCode
             List<String> flowCodes = new ArrayList<>();
             // Skipped when no process matched, so no IN query is built with an empty id list.
             if (processIds.size() > 0) {//根据流程id，查询对应表单的关联编码(页面上的Flow Code)
                 LambdaQueryWrapper<ExtActProcessForm> formQuery = new LambdaQueryWrapper<>();
                 formQuery.select(ExtActProcessForm::getRelationCode);
                 formQuery.in(ExtActProcessForm::getProcessId, processIds);
                 List<ExtActProcessForm> processFormList = extActProcessFormService.list(formQuery);
                 for (ExtActProcessForm processForm : processFormList) {
                     // Drops empty relation codes and duplicates, so each code appears once in the
                     // later IN condition even if several processes share it.
                     if (oConvertUtils.isNotEmpty(processForm.getRelationCode())
                        && !flowCodes.contains(processForm.getRelationCode())) {
                          flowCodes.add(processForm.getRelationCode());
                     }
                 }
             }
             // If no relation code came back, the input itself is treated as a relation code:
             // "ORDER_FLOW" with no matching process key becomes flowCode = 'ORDER_FLOW'.
             if (flowCodes.size() > 0){
                 queryWrapper.lambda().in(ExtActDesignFlowData::getFlowCode, flowCodes);
             }else{
                 queryWrapper.lambda().eq(ExtActDesignFlowData::getFlowCode, flowCodeQuery);
             }
         }
         // pageNo starts at 1 and pageSize defaults to 10; both come from the request parameters.
         Page<ExtActDesignFlowData> page = new Page<ExtActDesignFlowData>(pageNo, pageSize);
         IPage<ExtActDesignFlowData> pageList = extActDesignFlowDataService.page(page, queryWrapper);
         result.setSuccess(true);
         result.setResult(pageList);
         return result;
     }


    /**
    *  获取所有在线表单流程定义，用于下拉选项
    * @param req
    * @return
    */
    @GetMapping(value = "/getDesFormFlows")
    public Result<List<DesFormFlowDTO>> listDesFormFlows(HttpServletRequest req){
        Result<List<DesFormFlowDTO>> result = new Result<List<DesFormFlowDTO>>();
        List<DesFormFlowDTO> list = extActDesignFlowDataService.getDesFormFlows();
        result.setResult(list);
        return result;
    }

    /**
     *  根据流程类型，获取所有在线表单流程定义，用于下拉选项
     * @param procType 流程类型
     * @param req
     * @return
     */
    @Deprecated
    @GetMapping(value = "/getDesFormFlowsByProcType")
    public Result<List<DesFormFlowDTO>> listDesFormFlowsByProcType(@RequestParam(name="procType") String procType, HttpServletRequest req){
        Result<List<DesFormFlowDTO>> result = new Result<List<DesFormFlowDTO>>();
        // Filters the dropdown source by procType; the unfiltered variant above serves the same
        // purpose.
        List<DesFormFlowDTO> list = extActDesignFlowDataService.getDesFormFlowsByProcType(procType);
        result.setSuccess(true);
        result.setResult(list);
        return result;
    }

	 /**
	  *   添加
	  *
	  * @param extActDesignFlowData
	  * @return
	  */
	 @PostMapping(value = "/add")
    public Result<String> add(@RequestBody ExtActDesignFlowData extActDesignFlowData, HttpServletRequest request) {
        Result<String> result = new Result<String>();
        try {
            //设置表单数据所在的表名、表单数据标题，并保存流程配置
            DesignFormDataVo designFormDataVo = desformBaseApi.getDataById(extActDesignFlowData.getDesformCode(), extActDesignFlowData.getDesformDataId());
            extActDesignFlowData.setTableName(designFormDataVo.getOnlineFormCode());
            String bizTitle = FlowExpressionUtils.evalExpression(designFormDataVo.getDesformData(),extActDesignFlowData.getTitleExp());
            extActDesignFlowData.setBpmTitle(bizTitle);
            //草稿箱
            extActDesignFlowData.setBpmStatus(ProcessConstants.BPM_STATUS_DRAFT);
            // The insert fills in the record id, which is returned to the caller and also passed
            // to the process draft below.
            extActDesignFlowDataService.save(extActDesignFlowData);
            result.setResult(extActDesignFlowData.getId());
            // This inner step only prints its error. A missing configuration gives a null at
            // getFormTableName, and with MyBatis-Plus getOne a relation code shared by several
            // configurations throws. In both cases the record stays saved and the response still
            // reports success.
            try {
                //保存流程草稿，失败不影响表单数据的保存
                String username = JwtUtil.getUserNameByToken(request);
                //根据extActDesignFlowData.flowCode 获取extActProcessForm的表单流程配置
                LambdaQueryWrapper<ExtActProcessForm> queryWrapper = new LambdaQueryWrapper();
                queryWrapper.eq(ExtActProcessForm::getRelationCode,extActDesignFlowData.getFlowCode());
                ExtActProcessForm extActProcessForm = extActProcessFormService.getOne(queryWrapper);
                String tableName = extActProcessForm.getFormTableName();
                // Copies the three link fields from the request, so the draft carries whatever
                // linked instance the client supplied.
                ProcessLinkInfoDTO linkInfoDTO = new ProcessLinkInfoDTO();
                linkInfoDTO.setLinkFormDataId(extActDesignFlowData.getLinkFormDataId());
                linkInfoDTO.setLinkRelationCode(extActDesignFlowData.getLinkRelationCode());
                linkInfoDTO.setLinkProcInstId(extActDesignFlowData.getLinkProcInstId());
                extActProcessService.saveMutilProcessDraft(username, extActDesignFlowData.getId(), extActProcessForm,linkInfoDTO);
            }  catch (Exception e) {
                e.printStackTrace();
            }
            result.success("添加成功！");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result.error500("操作失败");
        }

        return result;
    }

    @PostMapping(value = "saveAndStartDesFormMutilProcess")
    public Result<String> saveAndStartDesFormMutilProcess(@RequestBody ExtActDesignFlowData extActDesignFlowData, HttpServletRequest request){
        Result<String> result = new Result<String>();
        try {
            // The service saves the record and starts the process in one call, and the new record
            // id comes back as the result.
            String id = extActDesignFlowDataService.saveAndStartDesFormMutilProcess(extActDesignFlowData, request);
            result.setResult(id);
            result.setMessage("流程发起成功！");
        } catch (FlowableException e) {
            String message = "启动流程失败";
            // Flowable messages are matched by substring. A missing deployment and a failed
            // expression get specific texts; any other Flowable failure gets the generic
            // association hint.
            if(e.getMessage().indexOf("no processes deployed with key")!=-1){
                message = "没有部署流程!,请在流程配置中部署流程!";
            }else if(e.getMessage().indexOf("Error while evaluating expression")!=-1){
                message = "启动流程失败,流程表达式异常!";
                try {
                    // Appends the message two causes down. If either cause is null, the
                    // NullPointerException is swallowed and the message keeps no detail.
                    message = message+e.getCause().getCause().getMessage();
                } catch (Exception ex) {
                    //ignore
                }
            }else{
                message = "启动流程失败!请确认流程和表单是否关联!";
            }
            result.error500(message);
            // Overrides the message when the cause of the cause is a BpmException. For example, a
            // FlowableException wrapping X wrapping BpmException("amount required") yields
            // "启动流程失败:amount required".
            Object actObj = e.getCause();
            if(actObj!=null){
                Throwable t = (Throwable)actObj;
                if(t.getCause()!=null&&t.getCause() instanceof BpmException){
                    result.error500("启动流程失败:"+t.getCause().getMessage());
                }
            }
            e.printStackTrace();
        }catch (BpmException be){
            // A BpmException thrown directly keeps its own message.
            result.error500("启动流程失败:"+be.getMessage());

            be.printStackTrace();
        }catch (Exception e){
            result.error500("启动流程失败!,请确认流程和表单是否关联!");
            e.printStackTrace();
            // Same two-level cause check as in the Flowable branch, so a BpmException buried
            // inside a general failure still produces its specific message.
            Object actObj = e.getCause();
            if(actObj!=null){
                Throwable t = (Throwable)actObj;
                if(t.getCause()!=null && t.getCause() instanceof BpmException){
                        result.error500("启动流程失败:"+t.getCause().getMessage());
                    }
                }
        }
        return result;
    }
	 
	 /**
	  *  编辑
	  *
	  * @param extActDesignFlowData
	  * @return
	  */
    @PutMapping(value = "/edit")
    public Result<ExtActDesignFlowData> edit(@RequestBody ExtActDesignFlowData extActDesignFlowData) {
        Result<ExtActDesignFlowData> result = new Result<ExtActDesignFlowData>();

        //更新表单数据标题
        LambdaQueryWrapper<ExtActDesignFlowData> queryWrapper = new LambdaQueryWrapper();
        // The record is located by designer data id rather than by primary key. The stored
        // entity's desformCode and titleExp are used, so only the title changes, and other fields
        // sent in the request are ignored.
        queryWrapper.eq(ExtActDesignFlowData::getDesformDataId,extActDesignFlowData.getDesformDataId());
        ExtActDesignFlowData extActDesignFlowDataEntity = extActDesignFlowDataService.getOne(queryWrapper);
        if(extActDesignFlowDataEntity == null) {
            result.error500("未找到对应实体");
        }else {
            DesignFormDataVo designFormDataVo = desformBaseApi.getDataById(extActDesignFlowDataEntity.getDesformCode(), extActDesignFlowData.getDesformDataId());
            // The title is re-evaluated from the current form data, so editing the form contents
            // updates the title shown in the list.
            String bizTitle = FlowExpressionUtils.evalExpression(designFormDataVo.getDesformData(),extActDesignFlowDataEntity.getTitleExp());
            extActDesignFlowDataEntity.setBpmTitle(bizTitle);
            boolean ok = extActDesignFlowDataService.updateById(extActDesignFlowDataEntity);
            if (ok) {
                result.success("修改成功!");
            }
        }
        return result;
    }
	 	
	 /**
	  *   根据主键删除
	  *
	  * @param id
	  * @return
	  */
	 @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id, HttpServletRequest request) {
        try {
            String username = JwtUtil.getUserNameByToken(request);
            ExtActDesignFlowData entity = extActDesignFlowDataService.getById(id);
            // Refuses when the record exists but the token yields no user or a user other than the
            // creator. A missing record falls through to removeById, which then matches no row.
            if (entity != null && (username == null || !username.equals(entity.getCreateBy()))) {
                return Result.error("删除失败!");
            }
            extActDesignFlowDataService.removeById(id);
        } catch (Exception e) {
            log.error("删除失败", e.getMessage());
            return Result.error("删除失败!");
        }
        return Result.ok("删除成功!");
    }
	 
	 /**
	  *  批量删除
	  *
	  * @param ids
	  * @return
	  */
	 @DeleteMapping(value = "/deleteBatch")
    public Result<ExtActDesignFlowData> deleteBatch(@RequestParam(name = "ids", required = true) String ids, HttpServletRequest request) {
        Result<ExtActDesignFlowData> result = new Result<ExtActDesignFlowData>();
        // A blank or missing ids string is rejected before any delete runs.
        if (ids == null || "".equals(ids.trim())) {
            result.error500("参数不识别！");
        } else {
            // Ids are split on commas, so "a,b" becomes IN ('a','b'). The creator condition makes
            // ids owned by other users drop out quietly, and the response still reports success.
            this.extActDesignFlowDataService.remove(new LambdaQueryWrapper<ExtActDesignFlowData>().in(ExtActDesignFlowData::getId, Arrays.asList(ids.split(",")))
                    .eq(ExtActDesignFlowData::getCreateBy, JwtUtil.getUserNameByToken(request)));
            result.success("删除成功!");
        }
        return result;
    }
	 
	 /**
	  * 通过id查询
	  *
	  * @param id
	  * @return
	  */
	 @GetMapping(value = "/queryById")
    public Result<ExtActDesignFlowData> queryById(@RequestParam(name = "id", required = true) String id) {
        Result<ExtActDesignFlowData> result = new Result<ExtActDesignFlowData>();
        // A missing id gives a 500 result with success not set; a found record is returned as it
        // is stored.
        ExtActDesignFlowData extActDesignFlowData = extActDesignFlowDataService.getById(id);
        if (extActDesignFlowData == null) {
            result.error500("未找到对应实体");
        } else {
            result.setResult(extActDesignFlowData);
            result.setSuccess(true);
        }
        return result;
    }

    /**
    * 导出excel
    *
    * @param request
    * @param response
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, HttpServletResponse response) {
        // The wrapper stays null when paramsStr is absent or cannot be decoded. MyBatis-Plus list
        // then runs with no condition and exports every row.
        QueryWrapper<ExtActDesignFlowData> queryWrapper = null;
        try {
            String paramsStr = request.getParameter("paramsStr");
            if (oConvertUtils.isNotEmpty(paramsStr)) {
                // paramsStr arrives URL-encoded JSON of the entity's fields. It is decoded,
                // parsed, and combined with the raw request parameters to build the filter.
                String deString = URLDecoder.decode(paramsStr, "UTF-8");
                ExtActDesignFlowData extActDesignFlowData = JSON.parseObject(deString, ExtActDesignFlowData.class);
                queryWrapper = QueryGenerator.initQueryWrapper(extActDesignFlowData, request.getParameterMap());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        //AutoPoi 导出Excel
        ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
        List<ExtActDesignFlowData> pageList = extActDesignFlowDataService.list(queryWrapper);
        //导出文件名称
        mv.addObject("fileName", "表单设计器对接流程列表");
        mv.addObject("entity", ExtActDesignFlowData.class);
        // Sets the sheet title, the second title line and the sheet name used by the export view.
        mv.addObject("params", new ExportParams("表单设计器对接流程列表数据", "导出人:Jeecg", "导出信息"));
        mv.addObject("data", pageList);
        return mv;
    }

    /**
      * 通过excel导入数据
    *
    * @param request
    * @param response
    * @return
    */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
        for (Map.Entry<String, MultipartFile> entity : fileMap.entrySet()) {
            // 获取上传文件对象
            MultipartFile file = entity.getValue();
            ImportParams params = new ImportParams();
            // The first two rows are titles and the third is the header, so data is read from the
            // fourth row on, matching the layout the export produces.
            params.setTitleRows(2);
            params.setHeadRows(1);
            params.setNeedSave(true);
            try {
                // Rows are mapped to entities by the class's Excel annotations and then saved in
                // one batch, and no ownership or status is applied.
                List<ExtActDesignFlowData> listExtActDesignFlowDatas = ExcelImportUtil.importExcel(file.getInputStream(), ExtActDesignFlowData.class, params);
                extActDesignFlowDataService.saveBatch(listExtActDesignFlowDatas);
                // Returns inside the loop, so only the first uploaded file in the map is imported.
                return Result.ok("文件导入成功！数据行数:" + listExtActDesignFlowDatas.size());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return Result.error("文件导入失败:" + e.getMessage());
            } finally {
                // The close runs whether the import succeeded or failed; an IOException during
                // close is only printed.
                try {
                    file.getInputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when the request carries no uploaded file.
        return Result.ok("文件导入失败！");
    }

}
