/*
 * Declares the big-screen AI operations: a configuration check, generating a screen, modifying one
 * with or without chat history, discussing a screen, and a single exchange of a system prompt with
 * a user message. Every method except isConfigured and chatOnce takes a Consumer<String> as its
 * last argument and also returns a String.
 */
package org.jeecg.modules.drag.ai.bigscreen.service;

import java.util.List;
import java.util.function.Consumer;

import org.jeecg.modules.drag.ai.bigscreen.vo.ChatMsg;

public interface IOnlDragBigScreenAiService {

    boolean isConfigured();

    String generateBigScreen(String userInput, String tableInfo, String datasetInfo,
                             Consumer<String> onTextDelta);

    String modifyBigScreen(String canvasJson, String instruction,
                           String tableInfo, String datasetInfo,
                           Consumer<String> onTextDelta);

    /**
     * Overload of the method above that adds a list of earlier ChatMsg messages.
     */
    String modifyBigScreen(String canvasJson, String instruction,
                           String tableInfo, String datasetInfo,
                           List<ChatMsg> chatHistory,
                           Consumer<String> onTextDelta);

    String discussScreen(List<ChatMsg> chatHistory,
                         String canvasJson, String currentQuestion,
                         String tableInfo, String datasetInfo,
                         Consumer<String> onTextDelta);

    String chatOnce(String systemPrompt, String userMessage);
}
