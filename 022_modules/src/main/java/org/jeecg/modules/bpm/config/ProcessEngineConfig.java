/*
 * Customises the Flowable engine configuration that Spring Boot builds, before the engine starts.
 * It sets a custom diagram generator with Chinese fonts, takes IDs from the MyBatis-Plus
 * generator, overrides the database type for DM and KingbaseES, registers one global event
 * listener keyed by event type, and adds a custom job handler. Spring calls configure, which takes
 * the diagram generator from this class's own bean method and the injected DataSource for the
 * database probe.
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

import org.flowable.common.engine.api.delegate.event.FlowableEngineEventType;
import org.flowable.common.engine.api.delegate.event.FlowableEventListener;
import org.flowable.common.engine.impl.cfg.IdGenerator;
import org.flowable.image.ProcessDiagramGenerator;
import org.flowable.spring.SpringProcessEngineConfiguration;
import org.flowable.spring.boot.EngineConfigurationConfigurer;
import org.jeecg.modules.bpm.job.CustomTimeStartJobEventHandler;
import org.jeecg.modules.bpm.service.permission.diagram.CustomDiagramGenerator;
import org.jeecg.modules.extbpm.listener.global.GlobalEventListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * flowable引擎
 */
@Configuration(value = "flowableEngineConfiguration")
@Slf4j
public class ProcessEngineConfig implements EngineConfigurationConfigurer<SpringProcessEngineConfiguration> {
    /**
     * Application DataSource, probed for its product name and handed to the engine only when that
     * name matches DM or KingbaseES.
     */
    @Autowired
    public DataSource dataSource;

    @Override
    public void configure(SpringProcessEngineConfiguration springProcessEngineConfiguration) {
        // 设置自定义图片生成器
        springProcessEngineConfiguration.setProcessDiagramGenerator(processDiagramGenerator());
        // SimSun is used for node, label and annotation text so that Chinese names can render in
        // generated diagrams.
        springProcessEngineConfiguration.setActivityFontName("宋体");
        springProcessEngineConfiguration.setLabelFontName("宋体");
        springProcessEngineConfiguration.setAnnotationFontName("宋体");
        // 设置引擎id使用MybatisPlus的id生成
        springProcessEngineConfiguration.setIdGenerator(new IdGenerator() {
            @Override
            public String getNextId() {
                try {
                    // Snowflake-style numeric ID as a string, so engine rows share the
                    // application's ID generator; if generation throws, null is returned.
                    return IdWorker.getIdStr();
                } catch (Exception e) {
                    return null;
                }
            }
        });
        // 设置数据源
        this.setFlowableDataSource(springProcessEngineConfiguration);
        // 全局事件监听器
        List<FlowableEventListener> eventListeners = new ArrayList<>();
        // Keys are event type names, here only TASK_CREATED, and values are handler name strings
        // given to GlobalEventListener through setHandlers.
        Map<String, String> handlers = new HashMap<>();
        // 发起人节点的任务自动完成并记录发起日志
        handlers.put(FlowableEngineEventType.TASK_CREATED.name(), "taskCreatedEventListener");
        GlobalEventListener global = new GlobalEventListener();
        global.setHandlers(handlers);
        eventListeners.add(global);
        // The list holds only the one GlobalEventListener, and the engine uses it as its global
        // listener set.
        springProcessEngineConfiguration.setEventListeners(eventListeners);
        // 设置自定义Job
        springProcessEngineConfiguration.addCustomJobHandler(new CustomTimeStartJobEventHandler());
    }

    /**
     * 兼容达梦、人大金仓数据源
     */
    private void setFlowableDataSource(SpringProcessEngineConfiguration springProcessEngineConfiguration){
        long startTime = System.currentTimeMillis();
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData md = connection.getMetaData();
            String dbType=md.getDatabaseProductName();
            // Case-insensitive substring test on the product name; a match runs DM through
            // Flowable's Oracle dialect, while names matching neither branch leave the data source
            // and type untouched here.
            if(dbType.toLowerCase().indexOf("dm")>=0){
                springProcessEngineConfiguration.setDataSource(dataSource);
                springProcessEngineConfiguration.setDatabaseType("oracle");
                long endTime = System.currentTimeMillis();
                log.info("ProcessEngine 兼容达梦逻辑耗时："+(endTime-startTime)+"ms");
            }
            // Independent of the DM check, so a name containing both strings ends with postgres;
            // KingbaseES gets the PostgreSQL dialect.
            if(dbType.toLowerCase().indexOf("kingbase")>=0){
                springProcessEngineConfiguration.setDataSource(dataSource);
                springProcessEngineConfiguration.setDatabaseType("postgres");
                long endTime = System.currentTimeMillis();
                log.info("ProcessEngine 兼容人大金仓逻辑耗时："+(endTime-startTime)+"ms");
            }
        }catch (SQLException e){
            // A failed connection or metadata read is only logged, and startup continues without
            // the dialect override.
            log.error(e.getMessage(),e);
        }
    }

    /**
     * 自定义图片生成器
     */
    @Bean("customProcessDiagramGenerator")
    public ProcessDiagramGenerator processDiagramGenerator() {
        // Because this class is a @Configuration, the call inside configure returns this singleton
        // bean rather than building a second instance.
        return new CustomDiagramGenerator();
    }

}
