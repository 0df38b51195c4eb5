/*
 * After each handled request, starts a background sync of flow data for the request's tenant and
 * waits briefly for it. The tenant id comes from the request, and requests with no tenant or
 * tenant "0" return at once. The static SyncTenantUserTask.tryStart gate decides whether a new
 * sync thread is started; while it returns false the request only logs. reset is called only when
 * the thread could not be built or started. The wait lasts at most 200 ms, and the sync thread
 * keeps running after a timeout.
 */
package org.jeecg.modules.aspect;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.controller.SyncTenantUserTask;
import org.springframework.lang.Nullable;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Slf4j
public class SynFlowUserPrincipalDataInterceptor implements HandlerInterceptor {
    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, @Nullable ModelAndView modelAndView) throws Exception {
        log.info("===== 同步流程主数据 ===== ，URL:"+request.getRequestURI());
        String tenantId = TokenUtils.getTenantIdByRequest(request);
        // Both an empty id and "0" mean the request is not bound to a tenant, so nothing is
        // synced.
        if(oConvertUtils.isEmpty(tenantId) || "0".equals(tenantId)){
            log.info("===== 租户ID为空，不同步流程主数据 ===== ");
            return;
        }
        if (!SyncTenantUserTask.tryStart()) {
            log.info("===== 正在同步中===== ");
        } else {
            FutureTask futureTask = null;
            try {
                String username = JwtUtil.getUserNameByToken(request);
                SyncTenantUserTask task = new SyncTenantUserTask(username, tenantId);
                futureTask = new FutureTask<>(task);
                Thread newThread = new Thread(futureTask);
                newThread.start();
            } catch (Exception e) {
                // Reverses tryStart, so a failed start does not keep later requests from starting
                // a sync.
                SyncTenantUserTask.reset();
                log.error("同步流程租户数据，启动同步线程失败:", e);
                return;
            }

            try {
                // get with a timeout only stops waiting; it does not cancel the FutureTask, so a
                // slow sync finishes on its own thread.
                Boolean b = (Boolean) futureTask.get(200L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                log.error("同步流程租户数据，等待数据200毫秒以上，异常信息!");
            } catch (Exception e) {
                e.printStackTrace();
                log.error("fail:", e);
            }
            // Also logged after a timeout or failure, so this line does not mean the sync has
            // ended.
            log.info("===== 同步流程主数据 完成 =====");
        }
    }
}
