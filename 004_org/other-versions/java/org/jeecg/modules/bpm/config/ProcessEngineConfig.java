/*
 * Customizes the Spring-managed Flowable process engine before it is built. configure installs a
 * custom diagram generator, sets the diagram fonts and swaps in an ID generator backed by
 * MyBatis-Plus IdWorker. It then opens a connection from the injected DataSource to pick a
 * compatible database type, registers one global event listener and adds a custom timer-start job
 * handler. The DataSource field must be injected before configure runs, since the database probe
 * depends on it.
 */
package org.jeecg.modules.bpm.config;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.flowable.common.engine.api.delegate.event.FlowableEventListener;
import org.flowable.common.engine.impl.cfg.IdGenerator;
import org.flowable.image.ProcessDiagramGenerator;
import org.flowable.spring.SpringProcessEngineConfiguration;
import org.flowable.spring.boot.EngineConfigurationConfigurer;
import org.jeecg.modules.bpm.job.CustomTimeStartJobEventHandler;
import org.jeecg.modules.bpm.service.process.diagram.CustomProcessDiagramGenerator;
import org.jeecg.modules.extbpm.listener.global.GlobalEventListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @Description: 配置
 */
@Slf4j
@Configuration("flowableEngineConfiguration")
public class ProcessEngineConfig implements EngineConfigurationConfigurer<SpringProcessEngineConfiguration> {
    /**
     * Injected pool that is probed for its product name and, for the two recognised products,
     * handed to the engine as its data source.
     */
    @Autowired
    public DataSource dataSource;
    /**
     * 流程引擎配置：流程图生成器、字体、ID生成器、数据源及全局监听器
     *
     * @param springProcessEngineConfiguration spring进程引擎配置
     */
    @Override
    public void configure(SpringProcessEngineConfiguration springProcessEngineConfiguration) {
        // createProcessDiagramGenerator is a @Bean method on this @Configuration class, so this
        // direct call goes through Spring and yields the container's instance.
        springProcessEngineConfiguration.setProcessDiagramGenerator(createProcessDiagramGenerator());

        // The activity, label and annotation fonts all get the same SimSun font name, so diagram
        // text uses one typeface.
        springProcessEngineConfiguration.setActivityFontName("宋体");
        springProcessEngineConfiguration.setLabelFontName("宋体");
        springProcessEngineConfiguration.setAnnotationFontName("宋体");
        //使用 IdWorker 生成流程 ID
        springProcessEngineConfiguration.setIdGenerator(new IdGenerator(){
            @Override
            public String getNextId(){
                // Each call yields a fresh ID string from MyBatis-Plus; any exception is swallowed
                // and null is returned instead.
                try {
                    return IdWorker.getIdStr();
                } catch(Exception e){
                    return null;
                }
            }
        });

        //按数据库类型设置兼容的数据源
        setFlowableDataSource(springProcessEngineConfiguration);
        
        // This raw map is empty and nothing is added to it here before it is passed to the
        // listener.
        Map handlers = new HashMap<>();
        List<FlowableEventListener> eventListeners = new ArrayList<>();
        GlobalEventListener global = new GlobalEventListener();
        global.setHandlers(handlers);
        eventListeners.add(global);
        // This is the only listener that this configuration registers.
        springProcessEngineConfiguration.setEventListeners(eventListeners);
        // 自定义定时启动事件作业处理器
        springProcessEngineConfiguration.addCustomJobHandler(new CustomTimeStartJobEventHandler());
    }

    /**
     * 为达梦、人大金仓数据库设置数据源及兼容的数据库类型
     * @param springProcessEngineConfiguration
     */
    private void setFlowableDataSource(SpringProcessEngineConfiguration springProcessEngineConfiguration) {
        // Start time for the log lines below, so the measured span also covers acquiring the
        // connection.
        long time1 = System.currentTimeMillis();
        // try-with-resources returns the probe connection to the pool even when the metadata
        // lookup throws.
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData md = connection.getMetaData();
            //1.判断是达梦数据库 则需要设置oracle兼容
            String dbType = md.getDatabaseProductName();
            // This is a substring match on the lower-cased product name, so any name containing
            // "dm" qualifies: for example, "DM DBMS" becomes "dm dbms" and matches.
            if (dbType.toLowerCase().indexOf("dm") >= 0) {
                springProcessEngineConfiguration.setDataSource(dataSource);
                // For this product, the engine is told to use its Oracle dialect.
                springProcessEngineConfiguration.setDatabaseType("oracle");
                long time2 = System.currentTimeMillis();
                log.info("ProcessEngine 兼容达梦逻辑耗时：" + (time2 - time1) + "ms");
            }
            //2.判断是人大金仓数据库 则需要设置postgres兼容
            if (dbType.toLowerCase().indexOf("kingbase") >= 0) {
                // The two checks are independent, so a name matching both ends with the postgres
                // setting because it runs second. A product matching neither keeps whatever data
                // source and type the engine already had.
                springProcessEngineConfiguration.setDataSource(dataSource);
                springProcessEngineConfiguration.setDatabaseType("postgres");
                long time2 = System.currentTimeMillis();
                log.info("ProcessEngine 兼容人大金仓逻辑耗时：" + (time2 - time1) + "ms");
            }
        } catch (SQLException e) {
            // A failed probe is only logged, and the engine then keeps its existing data source
            // and database type.
            log.error(e.getMessage(), e);
        }
    }

    /**
     * 自定义流程图生成器
     *
     * @return ProcessDiagramGenerator
     */
    @Bean("customProcessDiagramGenerator")
    public ProcessDiagramGenerator createProcessDiagramGenerator() {
        CustomProcessDiagramGenerator customProcessDiagramGenerator = new CustomProcessDiagramGenerator();
        return customProcessDiagramGenerator;
    }

}
