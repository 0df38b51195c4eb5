/*
 * Gate at the head of the chain, passing a script on only when its text is an expression.
 */
package org.jeecg.modules.jmreport.desreport.express.handler.preprocess;

import org.jeecg.modules.jmreport.desreport.express.Script;
import org.jeecg.modules.jmreport.desreport.express.handler.ExpressHandler;

/**
 * 预处理链的入口：只有以 "=" 开头的文本是表达式，交给后面的处理器
 */
public class ChainEntryHandler extends ExpressHandler {

    @Override
    public void process(Script script) {
        String text = script.getText();
        // The init flag is cleared for every script, including those that are not passed on.
        script.setInit(false);
        // Text is trimmed first, so "  =A1" still passes; null text or no next link stops the
        // chain here.
        if (text != null && text.trim().startsWith("=") && next != null) {
            next.process(script);
        }
    }
}
