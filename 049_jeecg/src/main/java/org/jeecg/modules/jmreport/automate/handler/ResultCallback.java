/*
 * Single-method callback that receives the Result of a finished operation.
 */
package org.jeecg.modules.jmreport.automate.handler;

import org.jeecg.modules.jmreport.common.vo.Result;

@FunctionalInterface
public interface ResultCallback {
    void onResult(Result<?> result);
}
