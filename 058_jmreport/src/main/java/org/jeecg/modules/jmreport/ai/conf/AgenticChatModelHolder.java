/*
 * Wraps a ChatModel that may be null; isAvailable is true exactly when a non-null model was passed
 * to the constructor, so callers should check it before using getChatModel.
 */
package org.jeecg.modules.jmreport.ai.conf;

import org.springframework.ai.chat.model.ChatModel;
import org.springframework.lang.Nullable;

/**
 * ChatModel 持有者：包裹可能为空的 {@link ChatModel} 并暴露可用性。
 */
public class AgenticChatModelHolder {

  @Nullable
  private final ChatModel chatModel;

  public AgenticChatModelHolder(@Nullable ChatModel chatModel) {
    this.chatModel = chatModel;
  }

  @Nullable
  public ChatModel getChatModel() {
    return chatModel;
  }

  /** 持有 ChatModel 时即认为可用 */
  public boolean isAvailable() {
    return chatModel != null;
  }
}
