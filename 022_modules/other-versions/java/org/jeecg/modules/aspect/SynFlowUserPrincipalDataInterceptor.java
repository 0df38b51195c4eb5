/*
 * After a handler runs, starts a background tenant-user sync for the requesting user and tenant.
 * It skips the sync when the static flag on SyncTenantUserThreadTask already reads "1". It waits
 * at most 200 ms for the result before letting the request finish.
 */
package org.jeecg.modules.aspect;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.modules.extbpm.process.file.SyncTenantUserThreadTask;
import org.springframework.lang.Nullable;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * 同步流程主数据
 */
@Slf4j
public class SynFlowUserPrincipalDataInterceptor implements HandlerInterceptor {
    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, @Nullable ModelAndView modelAndView) throws Exception {
        log.info("===== 同步流程主数据 ===== ，URL:"+request.getRequestURI());
        // The flag is a static field, so every request in the JVM sees the same value; setting it
        // to "1" before the thread starts marks a sync as in progress for later requests.
        String syncUserFlag = SyncTenantUserThreadTask.syncUserFlag;
        if(syncUserFlag!=null  && "1".equals(syncUserFlag)){
            log.info("===== 正在同步中===== ");
        }else{
            SyncTenantUserThreadTask.syncUserFlag = "1";
            String username = JwtUtil.getUserNameByToken(request);
            String tenantId = TokenUtils.getTenantIdByRequest(request);
            FutureTask futureTask = new FutureTask(new SyncTenantUserThreadTask(username,tenantId));
            Thread newThread = new Thread(futureTask);
            newThread.start();

            try {
                // The 200 ms bound keeps the response from waiting on the sync; on timeout the
                // task keeps running on its own thread and only an error is logged.
                Boolean b = (Boolean) futureTask.get(200, TimeUnit.MILLISECONDS);
            }catch (TimeoutException e){
                // 200毫秒取不到数据，继续业务操作。
                log.error("同步流程租户数据，等待数据200毫秒以上，异常信息!");
            }catch (Exception e){
                e.printStackTrace();
                log.error("fail:",e);
            }
            log.info("===== 同步流程主数据 完成 =====");
        }

    }
}
