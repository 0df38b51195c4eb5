/*
 * Checks that a message on a RabbitMQ queue starts a signal-started process. The test deploys a
 * process whose start event waits for a uniquely named signal, creates a queue of that name and
 * registers a listener on it. It then sends a message naming the signal, user, process key and
 * params. The start happens asynchronously, so the test polls history until the instance appears,
 * then checks its start user and variables.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.UUID;

import org.flowable.engine.HistoryService;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.history.HistoricProcessInstance;
import org.jeecg.ServerTestBase;
import org.jeecg.boot.starter.rabbitmq.client.RabbitMqClient;
import org.jeecg.common.base.BaseMap;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A signal queue on RabbitMQ: the listener registered for it takes a message sent to the queue and starts the
 * processes whose start event waits for that signal, as the message's user and with its params.
 */
class MqListenerRegistrarTest extends ServerTestBase {

    @Autowired
    MqListenerRegistrar registrar;
    @Autowired
    RabbitMqClient rabbitMqClient;
    @Autowired
    RepositoryService repositoryService;
    @Autowired
    HistoryService historyService;

    @Test
    void aQueuedSignalStartsTheProcess() throws Exception {
        // Twelve hex characters of a random UUID make the signal, queue and process key unique to
        // this run.
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        String signal = "signal_" + id;
        String key = "signalStart_" + id;
        String xml = "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" targetNamespace=\"test\">"
                + "<signal id=\"sig\" name=\"" + signal + "\"/>"
                + "<process id=\"" + key + "\" isExecutable=\"true\"><startEvent id=\"start\"><signalEventDefinition signalRef=\"sig\"/></startEvent>"
                + "<sequenceFlow id=\"f\" sourceRef=\"start\" targetRef=\"end\"/><endEvent id=\"end\"/></process></definitions>";
        // Deployed straight through RepositoryService, not the process controller, so no design
        // row is involved; the id is kept for the cleanup below.
        String deployment = repositoryService.createDeployment().addString(key + ".bpmn20.xml", xml).deploy().getId();
        try {
            // The queue must exist before the listener is registered on it and before the message
            // is sent.
            rabbitMqClient.createQueue(signal);
            registrar.registerListener(signal);
            BaseMap message = new BaseMap();
            message.put("signalName", signal);
            message.put("userid", ADMIN);
            message.put("processDefinitionKey", key);
            message.put("params", Collections.singletonMap("BPM_DATA_ID", "d1"));
            rabbitMqClient.sendMessage(signal, message, 1000);

            HistoricProcessInstance started = null;
            // Polls up to 100 times with 100 ms pauses, about ten seconds. The process goes
            // straight from start to end, so it is found in history, not among running instances.
            for (int i = 0; i < 100 && started == null; i++) {
                started = historyService.createHistoricProcessInstanceQuery().processDefinitionKey(key).includeProcessVariables().singleResult();
                Thread.sleep(100);
            }
            // If nothing started in time, started is still null and this line fails with a
            // NullPointerException.
            assertEquals(ADMIN, started.getStartUserId());
            assertEquals("d1", started.getProcessVariables().get("BPM_DATA_ID"));
        } finally {
            // Cascading delete removes the deployment with its instances and history, and it runs
            // even when an assertion fails.
            repositoryService.deleteDeployment(deployment, true);
        }
    }
}
