/*
 * Lets a boolean check run anywhere a Callable is accepted, such as an executor, by passing
 * evaluate() through call().
 */
package org.jeecg.modules.extbpm.process.controller;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * 用于执行布尔逻辑判断的接口。
 *
 * 该接口继承自Serializable和Callable接口，call()返回evaluate()的结果。
 */
public interface BooleanTask extends Serializable, Callable {
    /**
     * 执行布尔逻辑判断。
     *
     * @return Boolean - 布尔逻辑判断的结果，true表示条件满足，false表示条件不满足。
     */
    Boolean evaluate();

    @Override
    default Object call() throws Exception {
        // The result comes back typed as Object because the interface extends raw Callable.
        return evaluate();
    }
}
