/*
 * Turns designer child nodes into Activiti event elements. buildBoundaryEvents copies only each
 * node's id and name into a BoundaryEvent. buildTimerCatchEvents builds one timer
 * IntermediateCatchEvent per node and picks the timer field from the attribute timeType. Both
 * return a new list in input order.
 */
package org.jeecg.modules.extbpm.process.adapter.element;

import cn.hutool.core.util.IdUtil;

import java.util.ArrayList;
import java.util.List;

import org.activiti.bpmn.model.BoundaryEvent;
import org.activiti.bpmn.model.IntermediateCatchEvent;
import org.activiti.bpmn.model.TimerEventDefinition;
import org.apache.commons.lang3.ObjectUtils;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildNode;
import org.jeecg.modules.extbpm.process.adapter.types.TimerEventType;

public class EventConverter {

	public static List<BoundaryEvent> buildBoundaryEvents(List<ChildNode> list) {
		List<BoundaryEvent> events = new ArrayList<>();
		for (ChildNode coItem : list) {
			ChildAttr attr = coItem.getAttr();
			BoundaryEvent boundaryEvent = new BoundaryEvent();
			boundaryEvent.setId(coItem.getId());
			boundaryEvent.setName(coItem.getName());
			events.add(boundaryEvent);
		}
		return events;
	}

	/**
	 * 定时捕获中间事件
	 */
	public static List<IntermediateCatchEvent> buildTimerCatchEvents(List<ChildNode> list) {
		List<IntermediateCatchEvent> events = new ArrayList<>();
		for (ChildNode item : list) {
			ChildAttr attr = item.getAttr();
			String timeType = null;
			// attr is read with no null check, so every node passed here needs an attribute
			// object.
			String timeCycle = attr.getTimeCycle();
			String timeDate = attr.getTimeDate();
			timeType = attr.getTimeType();
			// 事件定义
			IntermediateCatchEvent theEvent = new IntermediateCatchEvent();
			theEvent.setId(item.getId());
			theEvent.setName(item.getName());

			// 定义定时器
			TimerEventDefinition theTime = new TimerEventDefinition();
			// The timer id takes six hex characters of a fresh UUID, so it changes on every build
			// and is not derived from the node id.
			theTime.setId("TimerEventDefinition_" + IdUtil.simpleUUID().substring(0, 6));
			// When timeType is null, empty or matches none of the three names, the definition is
			// still attached but carries no time value.
			if (ObjectUtils.isNotEmpty(timeType)) {
				// timeCycle 类型：设置 timeCycle（custom 时取 timeDate）
				if (TimerEventType.timeCycle.name().equals(timeType)) {
					// "custom" means the value lives in timeDate: timeCycle "R3/PT1H" is used as
					// is, while timeCycle "custom" with timeDate "R2/PT30M" sets "R2/PT30M".
					if (!"custom".equals(timeCycle)) {
						theTime.setTimeCycle(timeCycle);
					} else {
						theTime.setTimeCycle(timeDate);
					}
				}
				// 指定时长
				if (TimerEventType.timeDuration.name().equals(timeType)) {
					if (!"custom".equals(timeCycle)) {
						theTime.setTimeDuration(timeCycle);
					} else {
						theTime.setTimeDuration(timeDate);
					}
				}
				// 指定时间点
				if (TimerEventType.timeDate.name().equals(timeType)) {
					theTime.setTimeDate(timeDate);
				}
			}
			// 与事件关联
			theEvent.addEventDefinition(theTime);
			events.add(theEvent);
		}
		return events;
	}

}
