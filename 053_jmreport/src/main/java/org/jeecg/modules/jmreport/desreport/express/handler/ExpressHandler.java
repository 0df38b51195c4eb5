/*
 * Base link of a handler chain over a Script, each link holding the next one.
 */
package org.jeecg.modules.jmreport.desreport.express.handler;

import org.jeecg.modules.jmreport.desreport.express.Script;

/**
 * 表达式预处理链的一环：process 处理能认出的单元格文本，认不出时交给 next
 */
public abstract class ExpressHandler {

    protected ExpressHandler next;

    public void setNextSupport(ExpressHandler next) {
        this.next = next;
    }

    /** 从这一环开始处理 */
    public void handle(Script script) {
        // handle only runs this link's process; passing on to next is left to process itself.
        process(script);
    }

    public abstract void process(Script script);
}
