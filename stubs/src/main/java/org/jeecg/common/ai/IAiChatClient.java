package org.jeecg.common.ai;

/**
 * Stand-in for the chat client of the AI starter library, which is not part of this code base.
 * Only the interface is here: no bean implements it, so the form designer's AI form generator
 * (069's DesignFormAiServiceImpl, which takes it as an optional bean) answers that AI is not enabled.
 */
public interface IAiChatClient {

    /** The model's answer to the messages, under the given system instruction. */
    String multiCompletions(String system, String[] messages);
}
