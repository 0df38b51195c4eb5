/*
 * Prepares a loop node: after the inherited init loads the node configuration (childAttr,
 * extActProcessNode), execute builds a list of loop items and stores it as process variables keyed
 * by the current activity id. In "record" mode the items are data record IDs left by a source
 * node; in any other mode they are the numbers 1..N, where N is a fixed count or is resolved from
 * a configured field. The item count is checked against a cap before it is stored. On any failure
 * an empty list is stored, so the loop body runs zero times.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.JavaDelegate;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.modules.extbpm.process.adapter.delegate.datahandle.base.BaseDataDelegate;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 流程节点扩展之简流循环节点：准备循环对象
 */
@Slf4j
@Scope("prototype")
@Component("loopPrepareDelegate")
public class LoopPrepareDelegate extends BaseDataDelegate implements JavaDelegate {

    /** 循环次数类型：按字段取值 */
    private static final Integer COUNT_TYPE_FIELD = 2;

    @Override
    public void execute(DelegateExecution delegateExecution) {
        // Read before the try block so the catch branch can still write the variables under the
        // same id.
        String loopId = delegateExecution.getCurrentActivityId();
        try {
            boolean initSuccess = this.init(delegateExecution);
            if (!initSuccess) {
                throw new JeecgBootException("循环节点缺少配置，请在流程设计中配置后重新发布");
            }
            String nodeName = extActProcessNode.getProcessNodeName();
            List<String> items;
            // Any loop type other than "record", including null, is handled as count mode.
            if ("record".equals(childAttr.getLoopType())) {
                items = getRecordItems();
            } else {
                items = getCountItems();
            }
            // Record mode is checked here; count mode was already checked inside getCountItems
            // before its list was built.
            checkLoopMax(items.size());
            setLoopItems(delegateExecution, loopId, items);
            log.info("---【简流循环节点，节点名称：{}】循环方式：{}，循环次数：{}", nodeName, childAttr.getLoopType(), items.size());
        } catch (Exception e) {
            log.error("---【简流循环节点】执行失败，不执行循环体，loopId={}", loopId, e);
            // Writes an empty string and a total of 0, so a failed preparation still leaves the
            // variables the loop depends on.
            setLoopItems(delegateExecution, loopId, new ArrayList<>());
            // handleException is only called when both the process and the node configuration were
            // loaded.
            if (extActProcess != null && extActProcessNode != null) {
                super.handleException(e);
            }
        }
    }

    /**
     * 将循环列表和循环总数写入流程变量
     */
    private void setLoopItems(DelegateExecution delegateExecution, String loopId, List<String> items) {
        // For loopId "loop1" and items [a, b, c] this stores "flow:loop:list:loop1" = "a,b,c" and
        // "flow:loop:total:loop1" = 3.
        delegateExecution.setVariable(MessageFormat.format("flow:loop:list:{0}", loopId), StringUtils.join(items, ","));
        delegateExecution.setVariable(MessageFormat.format("flow:loop:total:{0}", loopId), items.size());
    }

    /**
     * 循环方式【按数据记录】：从来源节点中取出数据记录ID
     */
    private List<String> getRecordItems() {
        String sourceTaskId = childAttr.getFormTableSourceTaskId();
        if (StringUtils.isEmpty(sourceTaskId)) {
            throw new JeecgBootException("循环节点【" + extActProcessNode.getProcessNodeName() + "】没有选择循环的数据对象");
        }
        // The source node's ids are read from the variable "<sourceTaskId>_assigneeDataIdList"; a
        // missing variable is passed on as null.
        Object ids = delegateExecution.getVariable(MessageFormat.format("{0}_assigneeDataIdList", sourceTaskId));
        return minFlowUtils.dataIdsToList(ids == null ? null : ids.toString());
    }

    /**
     * 循环方式【按固定次数】：根据循环次数（固定值或循环次数字段的值）生成循环列表，元素为从 1 开始的编号
     */
    private List<String> getCountItems() {
        Object countValue;
        if (COUNT_TYPE_FIELD.equals(childAttr.getLoopCountType())) {
            JSONObject countField = childAttr.getLoopCountField();
            if (countField == null || countField.isEmpty()) {
                throw new JeecgBootException("循环节点【" + extActProcessNode.getProcessNodeName() + "】没有选择循环次数字段");
            }
            // The field configuration is wrapped under a "count" key so replaceVariable can
            // resolve it; the resolved value is read back from the same key.
            JSONObject holder = new JSONObject();
            holder.put("count", countField.clone());
            this.replaceVariable(holder, null);
            countValue = holder.get("count");
        } else {
            countValue = childAttr.getLoopCount();
        }
        int count = toCount(countValue);
        // Checked before the list is built, so a huge count never allocates it.
        checkLoopMax(count);
        // Count 3 yields ["1", "2", "3"]; count 0 yields an empty list.
        List<String> items = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            items.add(String.valueOf(i));
        }
        return items;
    }

    /**
     * 解析循环次数（小数截断取整，负数按 0 次处理）
     * 注：取值为空时按 0 次处理，不中断流转。
     */
    private int toCount(Object value) {
        if (value == null || StringUtils.isBlank(value.toString())) {
            log.info("---【简流循环节点，节点名称：{}】循环次数为空，按 0 次处理", extActProcessNode.getProcessNodeName());
            return 0;
        }
        try {
            // intValue drops the fraction, so "3.9" gives 3, and "-2" gives -2, which Math.max
            // turns into 0. A non-numeric text such as "abc" raises NumberFormatException, which
            // becomes the error below.
            int count = new BigDecimal(value.toString().trim()).intValue();
            return Math.max(count, 0);
        } catch (NumberFormatException e) {
            throw new JeecgBootException("循环节点【" + extActProcessNode.getProcessNodeName() + "】的循环次数「" + value + "」不是数字");
        }
    }

    /**
     * 循环次数超过最大循环次数时抛出异常
     */
    private void checkLoopMax(int count) {
        int max = getLoopMax();
        if (count > max) {
            throw new JeecgBootException("循环节点【" + extActProcessNode.getProcessNodeName() + "】需要循环 " + count + " 次，超过了最大循环次数 " + max);
        }
    }

    /**
     * 计算本次循环允许的最大次数
     */
    private int getLoopMax() {
        Integer max = childAttr.getLoopMax();
        // A null or non-positive setting falls back to 1000; any other value is capped at 10000,
        // so 200 stays 200 and 50000 becomes 10000.
        if (max == null || max <= 0) {
            return 1000;
        }
        return Math.min(max, 10000);
    }
}
