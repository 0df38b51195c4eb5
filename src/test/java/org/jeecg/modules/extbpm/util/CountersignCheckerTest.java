/*
 * Deploys a model whose apply task leads into a parallel multi-instance sign task, one instance
 * per entry of users, that completes once more than half of its instances are done.
 * CountersignChecker is then asked, for a given task id, whether completing that task would end
 * the sign node, and the test completes tasks between the questions.
 */
package org.jeecg.modules.extbpm.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.task.api.Task;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The countersign check: whether the task at hand is the one whose completion ends the countersign node. */
class CountersignCheckerTest extends ServerTestBase {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private TaskService taskService;
    @Autowired
    private CountersignChecker countersignChecker;

    @Test
    void strictRatioIsNotReachedAtTheThreshold() {
        // A fresh key per run keeps this deployment apart from others.
        String key = "cs" + System.nanoTime();
        // The &gt; in the completion condition is the XML escape of >, needed inside the deployed
        // XML string.
        repositoryService.createDeployment().addString(key + ".bpmn20.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:flowable=\"http://flowable.org/bpmn\" targetNamespace=\"test\">"
                + "<process id=\"" + key + "\" isExecutable=\"true\"><startEvent id=\"s\"/><sequenceFlow id=\"f0\" sourceRef=\"s\" targetRef=\"apply\"/>"
                + "<userTask id=\"apply\"/><sequenceFlow id=\"f1\" sourceRef=\"apply\" targetRef=\"sign\"/>"
                + "<userTask id=\"sign\" flowable:assignee=\"${u}\"><multiInstanceLoopCharacteristics isSequential=\"false\" flowable:collection=\"users\" flowable:elementVariable=\"u\">"
                + "<completionCondition>${nrOfCompletedInstances/nrOfInstances &gt; 0.5}</completionCondition></multiInstanceLoopCharacteristics></userTask>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"sign\" targetRef=\"e\"/><endEvent id=\"e\"/></process></definitions>").deploy();
        // Four users give the sign node four instances; the strict > means 2 of 4 (0.5) falls
        // short and 3 of 4 (0.75) passes.
        String procInstId = runtimeService.startProcessInstanceByKey(key, Map.of("users", List.of("a", "b", "c", "d"))).getId();
        // The open tasks of this instance, read once; later checks refer to them by position.
        List<Task> tasks = taskService.createTaskQuery().processInstanceId(procInstId).list();
        taskService.complete(tasks.get(0).getId());

        // 2 of 4 done is not more than half: the node waits for a third
        assertFalse(countersignChecker.isLastCountersignInstance(tasks.get(1).getId()));
        taskService.complete(tasks.get(1).getId());
        // With one more completion the ratio passes one half, so the checker is expected to answer
        // true here.
        assertTrue(countersignChecker.isLastCountersignInstance(tasks.get(2).getId()));
    }
}
