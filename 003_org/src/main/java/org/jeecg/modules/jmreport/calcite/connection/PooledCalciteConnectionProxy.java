/*
 * Acts as a JDK dynamic proxy handler around a real CalciteConnection. It intercepts close so that
 * the connection goes back to JmCalciteDataSource, and closes the real connection only when the
 * pool will not take it back. All other calls are forwarded to the real connection unchanged.
 */
package org.jeecg.modules.jmreport.calcite.connection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;

import org.apache.calcite.jdbc.CalciteConnection;

public class PooledCalciteConnectionProxy implements InvocationHandler {
    private final CalciteConnection realConnection;
    private final JmCalciteDataSource dataSource;

    public PooledCalciteConnectionProxy(CalciteConnection realConnection, JmCalciteDataSource dataSource) {
        this.realConnection = realConnection;
        this.dataSource = dataSource;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The match is by method name only, so any method named close is intercepted, whatever its
        // parameters.
        if ("close".equals(method.getName())) {
            // 如果是close方法，则将连接归还给数据源，归还失败时关闭真实连接
            boolean releaseSuccess = dataSource.releaseConnection((CalciteConnection) proxy);
            if(!releaseSuccess){
                realConnection.close();
            }
            return null;
        } else {
            // 其他方法直接调用真实的连接
            try {
                return method.invoke(realConnection, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so that callers see the original SQLException or
                // runtime error.
                throw e.getCause();
            }
        }
    }

    public static CalciteConnection newProxyInstance(CalciteConnection realConnection, JmCalciteDataSource dataSource) {
        // The proxy implements both interfaces, so it can be used wherever a plain Connection or a
        // CalciteConnection is expected.
        return (CalciteConnection) Proxy.newProxyInstance(realConnection.getClass().getClassLoader(),
                new Class[]{CalciteConnection.class, Connection.class}, // 支持两种类型的代理
                new PooledCalciteConnectionProxy(realConnection, dataSource));
    }
}
