/*
 * Hands out Calcite JDBC connections from a bounded queue that is filled when the data source is
 * constructed. Each connection it hands out is bound to the calling thread, so repeated
 * getConnection calls on one thread return the same open connection. The connections are proxies
 * from PooledCalciteConnectionProxy, whose close() calls releaseConnection; that call unbinds the
 * connection from the thread and offers it back to the queue. If the queue is empty, a new
 * connection is created. If the queue is full, release reports failure and the proxy closes the
 * real connection.
 */
package org.jeecg.modules.jmreport.calcite.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.calcite.jdbc.CalciteConnection;
import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * 带简单连接池的Calcite数据源
 */
public class JmCalciteDataSource extends AbstractDataSource {

    private final static String JDBC_URL_CALCITE = "jdbc:calcite:";
    /**
     * 连接池
     */
    private final BlockingQueue<Connection> connectionPool;
    /**
     * 线程的连接
     */
    private final ThreadLocal<Connection> threadConnection;
    /**
     * 连接池大小
     */
    private final int poolSize;

    public JmCalciteDataSource(int poolSize) {
        this.poolSize = poolSize;
        // The capacity caps how many idle connections are kept; offer() returns false beyond it.
        this.connectionPool = new LinkedBlockingQueue<>(poolSize);
        this.threadConnection = new ThreadLocal<>();
        initializeConnectionPool();
    }

    private void initializeConnectionPool() {
        for (int i = 0; i < poolSize; i++) {
            // Reuses the release path to fill the queue, so a pool size of 10 starts with 10 idle
            // connections.
            releaseConnection(createConnection());
        }
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        throw new UnsupportedOperationException("Username and password not supported.");
    }

    @Override
    public Connection getConnection() throws SQLException {
        // A connection already bound to this thread is reused unless it has been closed, in which
        // case a replacement is taken.
        Connection conn = threadConnection.get();
        if (conn != null && !conn.isClosed()) {
            return conn;
        }
        // poll() does not wait: on an empty queue it returns null and a new connection is created
        // instead.
        conn = connectionPool.poll();
        if (conn == null) {
            conn = createConnection();
        }
        threadConnection.set(conn);
        return conn;
    }

    public boolean releaseConnection(Connection connection) {
        try {
            if (connection == null || connection.isClosed()) {
                // Reporting success keeps the proxy from trying to close a connection that is
                // already closed or absent.
                return true;
            }
            // The binding is removed only when the connection being released is the one bound to
            // the calling thread.
            if (threadConnection.get() == connection) {
                threadConnection.remove();
            }
            return connectionPool.offer(connection);
        } catch (SQLException e) {
            throw new RuntimeException("Error while releasing connection", e);
        }
    }

    private CalciteConnection createConnection() {
        try {
            Properties info = new Properties();
            // Identifiers are case-insensitive and parsed with Java lexical rules and MySQL 5
            // conformance.
            info.setProperty("caseSensitive", "false");
            info.setProperty("lex", "JAVA");
            info.setProperty("remarks", "true");
            info.setProperty("parserFactory", "org.apache.calcite.sql.parser.impl.SqlParserImpl#FACTORY");
            info.setProperty("conformance", "MYSQL_5");
            // Loading the driver class registers it, so DriverManager can resolve the calcite URL.
            Class.forName("org.apache.calcite.jdbc.Driver");
            Connection connection = DriverManager.getConnection(JDBC_URL_CALCITE, info);
            // Every pooled connection is the proxy, so a caller's close() returns it here instead
            // of ending it.
            return PooledCalciteConnectionProxy.newProxyInstance(connection.unwrap(CalciteConnection.class), this);
        } catch (SQLException e) {
            throw new RuntimeException("Failed to create Calcite connection", e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

}
