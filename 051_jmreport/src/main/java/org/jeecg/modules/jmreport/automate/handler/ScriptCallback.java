/*
 * Receives the Result that PyExecHandler.exec builds from a script run, on success or failure.
 */
package org.jeecg.modules.jmreport.automate.handler;

import org.jeecg.modules.jmreport.common.vo.Result;

/**
 * 脚本执行结果回调<br>
 *
 */
@FunctionalInterface
public interface ScriptCallback {

    void call(Result<?> result);
}
