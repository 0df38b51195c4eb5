/*
 * Turns ChildNode entries into Flowable BPMN event objects, one event per node, in input order,
 * using the node's id and name as the event's id and name. Only intermediate catch events get a
 * TimerEventDefinition, filled from the node's ChildAttr timer fields.
 */
package org.jeecg.modules.extbpm.process.adapter.bootstrap;

import cn.hutool.core.util.IdUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.flowable.bpmn.model.BoundaryEvent;
import org.flowable.bpmn.model.IntermediateCatchEvent;
import org.flowable.bpmn.model.TimerEventDefinition;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildNode;
import org.jeecg.modules.extbpm.process.adapter.enums.TimerType;

public class EventNodeConverter {

    /**
     * Only id and name are copied, so each result is a bare BoundaryEvent with no event definition
     * or attached activity. An empty input list gives an empty list.
     */
    public static List<BoundaryEvent> buildBoundaryEvents(List<ChildNode> eventNodes) {
        List<BoundaryEvent> list = new ArrayList<>();
        for (ChildNode node : eventNodes) {
            ChildAttr data = node.getAttr();
            BoundaryEvent boundaryEvent = new BoundaryEvent();
            boundaryEvent.setId(node.getId());
            boundaryEvent.setName(node.getName());
            list.add(boundaryEvent);
        }
        return list;
    }

    /**
     * Every node needs a non-null attr, because getTimeDate is called on it directly.
     */
    public static List<IntermediateCatchEvent> buildIntermediateCatchEvents(List<ChildNode> eventNodes) {
        List<IntermediateCatchEvent> list = new ArrayList<>();
        for (ChildNode node : eventNodes) {
            ChildAttr childAttr = node.getAttr();
            String timeDate = childAttr.getTimeDate();
            String customTimeCycle = childAttr.getTimeCycle();
            String timeType = childAttr.getTimeType();
            IntermediateCatchEvent thirdEvent = new IntermediateCatchEvent();
            thirdEvent.setId(node.getId());
            thirdEvent.setName(node.getName());
            TimerEventDefinition ted = new TimerEventDefinition();
            // The id is the fixed prefix plus the first 6 of the 32 hex characters of a dash-free
            // UUID, for example TimerEventDefinition_3f9a1c.
            ted.setId("TimerEventDefinition_" + IdUtil.simpleUUID().substring(0, 6));
            // 设置定时器定义
            if (ObjectUtils.isNotEmpty(timeType)) {
                if (TimerType.timeCycle.name().equals(timeType)) {
                    // timeCycle holds either a ready expression or the marker "custom", and
                    // "custom" means the expression is read from timeDate instead.
                    // timeCycle="R3/PT10M" is used as it is, while timeCycle="custom" with
                    // timeDate="R/PT1H" sets R/PT1H. A null timeCycle is not "custom", so null is
                    // passed on.
                    if (!"custom".equals(customTimeCycle)) {
                        ted.setTimeCycle(customTimeCycle);
                    } else {
                        ted.setTimeCycle(timeDate);
                    }
                }
                if (TimerType.timeDuration.name().equals(timeType)) {
                    // Durations follow the same choice: timeCycle="PT2H" sets PT2H, and "custom"
                    // takes the value from timeDate.
                    if (!"custom".equals(customTimeCycle)) {
                        ted.setTimeDuration(customTimeCycle);
                    } else {
                        ted.setTimeDuration(timeDate);
                    }
                }
                // A fixed date reads only timeDate and ignores timeCycle. A timeType that matches
                // no TimerType name sets nothing.
                if (TimerType.timeDate.name().equals(timeType)) {
                    ted.setTimeDate(timeDate);
                }

            }
            thirdEvent.addEventDefinition(ted);
            list.add(thirdEvent);
        }
        return list;
    }

}
