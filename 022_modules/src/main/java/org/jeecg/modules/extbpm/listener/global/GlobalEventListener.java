/*
 * Forwards each engine event to a Spring bean picked by the event type's name, looked up in the
 * handlers map; types with no entry are dropped.
 */
package org.jeecg.modules.extbpm.listener.global;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.flowable.common.engine.api.delegate.event.FlowableEvent;
import org.flowable.common.engine.api.delegate.event.FlowableEventListener;
import org.jeecg.common.util.SpringContextUtils;

/**
 * 引擎全局事件监听：把每个事件交给按事件类型登记的监听器 bean（类型名 -> bean 名）
 */
@Slf4j
public class GlobalEventListener implements FlowableEventListener {

    /**
     * Event type name to bean name; it is empty, so nothing is forwarded, until setHandlers
     * replaces it.
     */
    private Map<String, String> handlers = new HashMap<>();

    public void setHandlers(Map<String, String> handlers) {
        this.handlers = handlers;
    }

    @Override
    public void onEvent(FlowableEvent event) {
        String beanName = handlers.get(event.getType().name());
        if (beanName != null) {
            log.debug("流程事件 {} -> {}", event.getType(), beanName);
            // The bean is looked up again for every event, so it must exist and implement
            // FlowableEventListener at the moment the event fires.
            SpringContextUtils.getBean(beanName, FlowableEventListener.class).onEvent(event);
        }
    }

    /** 处理器的异常由引擎记录，不中断当前操作 */
    @Override
    public boolean isFailOnException() {
        return false;
    }

    @Override
    public boolean isFireOnTransactionLifecycleEvent() {
        return false;
    }

    @Override
    public String getOnTransaction() {
        return null;
    }
}
