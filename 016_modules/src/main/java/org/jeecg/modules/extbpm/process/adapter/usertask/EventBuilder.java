/*
 * Converts designer child nodes into Flowable BPMN event objects. It builds boundary events that
 * carry only an id and a name, and intermediate catch events that each hold one timer definition.
 * Both static methods walk the input in order, return a new list with one event per node and share
 * no state. For timers, the node attribute timeType picks which of the cycle, duration or date
 * fields gets filled. The value "custom" in timeCycle switches the source of that value to
 * timeDate.
 */
package org.jeecg.modules.extbpm.process.adapter.usertask;

import cn.hutool.core.util.IdUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.flowable.bpmn.model.BoundaryEvent;
import org.flowable.bpmn.model.IntermediateCatchEvent;
import org.flowable.bpmn.model.TimerEventDefinition;
import org.jeecg.modules.extbpm.process.adapter.enums.TimerEventType;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildNode;

/**
 * 事件类型
 */
public class EventBuilder {

    /**
     * 定义边界事件
     *
     * @param boundaryEventData List<ChildNode>
     * @return List<BoundaryEvent>
     */
    public static List<BoundaryEvent> createBoundaryEvents(List<ChildNode> boundaryEventData){
        List<BoundaryEvent> boundaryEvents = new ArrayList<>();
        // Order is kept, and an empty input list gives an empty result.
        for (ChildNode childNode : boundaryEventData) {
            ChildAttr attr = childNode.getAttr();
            BoundaryEvent boundaryEvent = new BoundaryEvent();
            boundaryEvent.setId(childNode.getId());
            boundaryEvent.setName(childNode.getName());
            // 边界事件目前只设置id和名称
            boundaryEvents.add(boundaryEvent);
        }
        return boundaryEvents;
    }

    /**
     * 定时器中间捕获事件
     *
     * @param timerData List<ChildNode>
     * @return List<IntermediateCatchEvent>
     */
    public static List<IntermediateCatchEvent> createTimerCatchEvents(List<ChildNode> timerData){
        List<IntermediateCatchEvent> timerCatchEvents = new ArrayList<>();
        for (ChildNode childNode : timerData) {
            ChildAttr attr = childNode.getAttr();
            String timeDate = attr.getTimeDate();
            String timeCycle = attr.getTimeCycle();
            String timeType = attr.getTimeType();
            IntermediateCatchEvent intermediateCatchEvent = new IntermediateCatchEvent();
            intermediateCatchEvent.setId(childNode.getId());
            intermediateCatchEvent.setName(childNode.getName());
            TimerEventDefinition timerEventDefinition = new TimerEventDefinition();
            // The definition id is "TimerEventDefinition_" plus the first six characters of a
            // fresh dash-free UUID, for example "TimerEventDefinition_3f2a9c", so the id changes
            // each time the same model is built.
            timerEventDefinition.setId("TimerEventDefinition_"+ IdUtil.simpleUUID().substring(0,6));

            // When timeType is null or empty, no branch runs and the event still gets a timer
            // definition with no time set.
            if (ObjectUtils.isNotEmpty(timeType)){
                // timeCycle 为 custom 时使用自定义的 timeDate 值
                if(TimerEventType.timeCycle.name().equals(timeType)){
                    // For example, timeType "timeCycle" with timeCycle "R3/PT10M" stores that
                    // cycle, while timeCycle "custom" stores the node's timeDate instead.
                    if(!"custom".equals(timeCycle)){
                        timerEventDefinition.setTimeCycle(timeCycle);
                    }else {
                        timerEventDefinition.setTimeCycle(timeDate);
                    }
                }
                // Durations also take their preset value from the timeCycle attribute, with the
                // same "custom" fallback to timeDate.
                if(TimerEventType.timeDuration.name().equals(timeType)){
                    if(!"custom".equals(timeCycle)){
                        timerEventDefinition.setTimeDuration(timeCycle);
                    }else {
                        timerEventDefinition.setTimeDuration(timeDate);
                    }
                }
                // A date timer uses timeDate directly and ignores timeCycle; since timeType equals
                // at most one enum name, only one of the three branches can apply.
                if(TimerEventType.timeDate.name().equals(timeType)){
                    timerEventDefinition.setTimeDate(timeDate);
                }
            }
            // The definition is attached even when none of its time fields were set.
            intermediateCatchEvent.addEventDefinition(timerEventDefinition);
            timerCatchEvents.add(intermediateCatchEvent);
        }
        return timerCatchEvents;
    }

}
