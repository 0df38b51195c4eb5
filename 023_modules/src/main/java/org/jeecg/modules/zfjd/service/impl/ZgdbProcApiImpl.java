/*
 * Starts a rectification supervision workflow: it checks the incoming request, saves it as a new
 * main record, then asks the BPM service to launch a process bound to that record's id. The flow
 * code and online form come from configuration, and refresh scope lets them be reloaded without a
 * restart. When the process fails to start, the saved record is removed again, so no row is left
 * without a process, and the caller gets an error result instead.
 */
package org.jeecg.modules.zfjd.service.impl;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.bpm.api.IBpmBaseExtApi;
import org.jeecg.common.bpm.api.IZgdbProcApi;
import org.jeecg.common.bpm.vo.ZgdbProcResult;
import org.jeecg.common.bpm.vo.ZgdbProcVo;
import org.jeecg.common.constant.enums.ResultCode;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.zfjd.entity.TabZfjdZgdbProc;
import org.jeecg.modules.zfjd.service.ITabZfjdZgdbProcService;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RefreshScope
public class ZgdbProcApiImpl implements IZgdbProcApi {
    private static final  Logger   log        = LoggerFactory.getLogger(ZgdbProcApiImpl.class);

    @Autowired
    private ITabZfjdZgdbProcService tabZgdbProcService;

    @Autowired
    private IBpmBaseExtApi          bpmBaseExtApi;

    /**
     * BPM中的流程编码
     */
    @Value("${zfjd.zgdb.flowCode:}")
    private String                  flowCode;

    /**
     * BPM中设置的在线表单
     */
    @Value("${zfjd.zgdb.formUrl:}")
    private String                  formUrl;

    /**
     * 提交整改督办流程
     *
     * @param zgdbProc
     * @return
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result<ZgdbProcResult> submit(ZgdbProcVo zgdbProc) {
        log.info("提交整改督办流程:{}", zgdbProc);
        // A null request returns error code 10400 and nothing is saved.
        if (zgdbProc == null) {
            return Result.error(ResultCode.USER_ERROR_10400);
        }
        // isAnyBlank treats null, empty and whitespace-only values alike, so a missing value in
        // any of these four fields returns 10410.
        if (StringUtils.isAnyBlank(zgdbProc.getAsjbh(), zgdbProc.getWtbh(), zgdbProc.getZrdwbh(), zgdbProc.getXflx())) {
            return Result.error(ResultCode.USER_ERROR_10410);
        }
        TabZfjdZgdbProc entity = newTabZfjdZgdbProc(zgdbProc);
        // Saving first gives the entity the id that the process start below receives as its data
        // key.
        tabZgdbProcService.save(entity);

        log.info("flowCode:{}, formUrl:{}", this.flowCode, this.formUrl);
        try {
            // The creator passed to the process is the createBy value chosen in
            // newTabZfjdZgdbProc.
            Result<String> startProcessResult = bpmBaseExtApi.startMutilProcess(this.flowCode,
                    entity.getId(),
                    this.formUrl,
                    null,
                    entity.getCreateBy(),
                    null);
            if (startProcessResult.isSuccess()) {
                log.info("发起流程成功, processId:{}, dataId:{}", startProcessResult.getResult(), entity.getId());

                ZgdbProcResult result = new ZgdbProcResult();
                result.setZgdbProcId(entity.getId());
                result.setProcessInstId(startProcessResult.getResult());
                return Result.ok(result);
            } else {
                log.error("发起流程失败:{}", startProcessResult);
                // On a failed start the saved row is deleted, and the caller receives the BPM
                // result itself.
                tabZgdbProcService.removeById(entity.getId());
                return Result.error(startProcessResult);
            }
        } catch (Exception e) {
            log.error("发起流程失败:{}", entity, e);
            // Any exception in this block, including one thrown while building the success result,
            // deletes the row and returns the generic 10420 error.
            tabZgdbProcService.removeById(entity.getId());
            return Result.error(ResultCode.USER_ERROR_10420);
        }

    }

    @NotNull
    private TabZfjdZgdbProc newTabZfjdZgdbProc(ZgdbProcVo zgdbProc) {
        TabZfjdZgdbProc entity = new TabZfjdZgdbProc();
        entity.setAsjbh(zgdbProc.getAsjbh());
        entity.setAsjlx(zgdbProc.getAsjlx());
        entity.setAsjnr(zgdbProc.getAsjnr());
        entity.setDblx(zgdbProc.getDblx());
        entity.setWtbh(zgdbProc.getWtbh());
        entity.setWtmc(zgdbProc.getWtmc());
        entity.setWtms(zgdbProc.getWtms());
        entity.setWgyj(zgdbProc.getWgyj());
        entity.setColor(zgdbProc.getColor());
        entity.setZrdwbh(zgdbProc.getZrdwbh());
        entity.setXflx(zgdbProc.getXflx());

        // The creator is chosen in this order: a non-blank createUser, then the logged-in Shiro
        // user's username, then the literal system when the subject has no principal.
        if (StringUtils.isNotBlank(zgdbProc.getCreateUser())) {
            entity.setCreateBy(zgdbProc.getCreateUser());
        } else {
            LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            if (user == null) {
                entity.setCreateBy("system");
            } else {
                entity.setCreateBy(user.getUsername());
            }
        }
        return entity;
    }
}
