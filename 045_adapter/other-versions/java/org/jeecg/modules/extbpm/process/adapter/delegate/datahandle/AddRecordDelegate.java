package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 添加数据节点
 *
 */
@Component("addRecordDelegate")
public class AddRecordDelegate extends BaseDataDelegate implements JavaDelegate {
    private static final Logger log = LoggerFactory.getLogger(AddRecordDelegate.class);

    /**
     * executeAdd runs only when init returns true; it does nothing when childAttr is empty.
     */
    @Override
    public void execute(DelegateExecution delegateExecution) {
        // 初始化数据
        if (this.init(delegateExecution)) {
            // 执行逻辑
            this.executeAdd();
        }
    }
}
