/*
 * Wraps a value that render policies unwrap through getData.
 */
package org.jeecg.modules.online.desform.render.data;

public interface DataHolder<T> {
    T getData();
}
