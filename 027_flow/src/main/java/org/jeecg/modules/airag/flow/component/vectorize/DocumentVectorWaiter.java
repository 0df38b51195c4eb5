/*
 * Optionally blocks a flow node until the RAG service reports that its documents are vectorised.
 * awaitVectorization reads waitForVectorize, waitTimeout and vectorizeFailStrategy from the
 * options and, when waiting is on, calls pollVectorizeStatus. The poll loop asks for the status of
 * all ids at once, about once per second, until completion, a failure its strategy acts on, or the
 * timeout. Under the error strategy, failures and timeouts throw FlowNodeException; otherwise they
 * are logged and the flow continues.
 */
package org.jeecg.modules.airag.flow.component.vectorize;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.airag.api.IAiragBaseApi;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.airag.flow.exception.FlowNodeException;
import org.jeecg.modules.airag.flow.vo.flow.config.FlowNodeConfig;

/**
 * 文档向量化等待工具类
 *
 */
@Slf4j
public class DocumentVectorWaiter {

    private static final long POLL_INTERVAL_MILLIS = 1000L;
    private static final int DEFAULT_TIMEOUT_SECONDS = 300;
    private static final long SETTLE_DELAY_MILLIS = 150L;

    private DocumentVectorWaiter() {
    }

    /**
     * 等待文档向量化完成
     *
     * @param flowNodeConfig 节点配置，用于异常信息
     * @param airagBaseApi   RAG Api
     * @param options        选项 JSON
     * @param documentIds    文档ID列表
     */
    public static void awaitVectorization(FlowNodeConfig flowNodeConfig,
                                          IAiragBaseApi airagBaseApi,
                                          JSONObject options,
                                          List<String> documentIds) {
        // Returns before reading options, so options may be null when there are no documents.
        // Otherwise it must not be null.
        if (documentIds == null || documentIds.isEmpty()) {
            return;
        }
        Boolean waitForVectorize = options.getBoolean("waitForVectorize");
        if (!Boolean.TRUE.equals(waitForVectorize)) {
            return;
        }
        Integer timeout = options.getInteger("waitTimeout");
        // A missing, zero or negative timeout becomes 300 seconds.
        if (timeout == null || timeout <= 0) {
            timeout = DEFAULT_TIMEOUT_SECONDS;
        }
        String strategy = options.getString("vectorizeFailStrategy");
        // Only the value "error" changes behaviour later, so an empty value and any unknown value
        // both act as ignore.
        if (oConvertUtils.isEmpty(strategy)) {
            strategy = "ignore";
        }
        pollVectorizeStatus(flowNodeConfig, airagBaseApi, documentIds, timeout, strategy);
    }

    private static void pollVectorizeStatus(FlowNodeConfig flowNodeConfig,
                                            IAiragBaseApi airagBaseApi,
                                            List<String> documentIds,
                                            int timeoutSeconds,
                                            String failStrategy) {
        String docIdsStr = String.join(",", documentIds);
        long startTime = System.currentTimeMillis();
        // The long literal makes this a long multiplication, so large second counts cannot
        // overflow int. For example, 300 seconds gives 300000 ms.
        long timeoutMillis = timeoutSeconds * 1000L;
        // Under the error strategy, a failure reported while still processing also stops the flow.
        boolean isErrorStrategy = "error".equals(failStrategy);
        while (true) {
            String status = airagBaseApi.checkKnowledgeDocsVectorizeStatus(docIdsStr);
            if ("COMPLETED".equals(status)) {
                // 完成后短暂等待再继续
                pause(flowNodeConfig, SETTLE_DELAY_MILLIS);
                return;
            }
            if (isErrorStrategy) {
                // Under ignore, only COMPLETED_WITH_FAIL ends the wait, and PROCESSING_WITH_FAIL
                // keeps polling.
                if ("COMPLETED_WITH_FAIL".equals(status) || "PROCESSING_WITH_FAIL".equals(status)) {
                    throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(),
                            "文档向量化失败，已根据策略中断流程");
                }
            } else {
                if ("COMPLETED_WITH_FAIL".equals(status)) {
                    log.warn("[AI-FLOW]<{}>向量化部分失败，按 ignore 策略继续后续流程 - 节点[{}]",
                            flowNodeConfig.getNodeType(), flowNodeConfig.getText());
                    return;
                }
            }
            // Elapsed time is checked after the status call, so the service is always queried at
            // least once. The time spent in the calls counts toward the timeout.
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed >= timeoutMillis) {
                if (isErrorStrategy) {
                    throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(),
                            "等待向量化超时(" + timeoutSeconds + "秒)，已根据策略中断流程");
                }
                log.warn("[AI-FLOW]<{}>等待向量化超时({}秒)，按 ignore 策略继续后续流程 - 节点[{}]",
                        flowNodeConfig.getNodeType(), timeoutSeconds, flowNodeConfig.getText());
                return;
            }
            pause(flowNodeConfig, POLL_INTERVAL_MILLIS);
        }
    }

    private static void pause(FlowNodeConfig flowNodeConfig, long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the interruption into a node failure,
            // so callers can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new FlowNodeException(flowNodeConfig.getNodeId(), flowNodeConfig.getText(),
                    "等待向量化过程被中断");
        }
    }
}
