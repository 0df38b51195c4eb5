package org.jeecg.modules.listener.tasktip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.api.delegate.event.FlowableEngineEventType;
import org.flowable.common.engine.api.delegate.event.FlowableEventListener;
import org.flowable.spring.SpringProcessEngineConfiguration;
import org.flowable.spring.boot.EngineConfigurationConfigurer;
import org.jeecg.modules.listener.SzptTaskCreateGlobalListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the task reminder with the engine's event dispatcher, for every process's
 * task-created events (the listener itself asks each design whether its node sends reminders), and
 * 023's platform listener, which writes the notices of the same notify nodes.
 */
@Configuration
public class TaskTipEngineConfig {

    @Bean
    public EngineConfigurationConfigurer<SpringProcessEngineConfiguration> taskTipEventListener() {
        return configuration -> {
            Map<String, List<FlowableEventListener>> typed = configuration.getTypedEventListeners() == null
                    ? new HashMap<>() : new HashMap<>(configuration.getTypedEventListeners());
            List<FlowableEventListener> created = new ArrayList<>(
                    typed.getOrDefault(FlowableEngineEventType.TASK_CREATED.name(), new ArrayList<>()));
            created.add(new TaskCreateGlobalListener());
            created.add(new SzptTaskCreateGlobalListener());
            typed.put(FlowableEngineEventType.TASK_CREATED.name(), created);
            configuration.setTypedEventListeners(typed);
        };
    }
}
