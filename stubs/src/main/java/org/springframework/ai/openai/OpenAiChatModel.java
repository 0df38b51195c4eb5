// Stands in for Spring AI's OpenAiChatModel (spring-ai-openai, which needs Spring 6's RestClient
// and cannot load on Boot 2.7): a ChatModel that posts the prompt, with its tools, to an
// OpenAI-compatible server ({baseUrl}/chat/completions) with RestTemplate and maps the reply,
// its tool calls and token usage back.
package org.springframework.ai.openai;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.metadata.ChatResponseMetadata;
import org.springframework.ai.chat.metadata.DefaultUsage;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.model.tool.ToolCallingChatOptions;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.definition.ToolDefinition;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

public class OpenAiChatModel implements ChatModel {

    private final OpenAiChatOptions options;
    private final RestTemplate restTemplate;

    private OpenAiChatModel(OpenAiChatOptions options) {
        this.options = options;
        RestTemplateBuilder builder = new RestTemplateBuilder();
        if (options.getTimeout() != null) {
            builder = builder.setReadTimeout(options.getTimeout());
        }
        this.restTemplate = builder.build();
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public ChatResponse call(Prompt prompt) {
        ChatOptions promptOptions = prompt.getOptions();
        JSONObject body = new JSONObject(true);
        String model = promptOptions != null && promptOptions.getModel() != null ? promptOptions.getModel() : options.getModel();
        body.put("model", model);
        Double temperature = promptOptions != null && promptOptions.getTemperature() != null
                ? promptOptions.getTemperature() : options.getTemperature();
        if (temperature != null) body.put("temperature", temperature);
        // Only the model's own options supply max_tokens here, so a maxTokens set in the prompt's
        // options is ignored. Spring AI instead lays the prompt's options over the defaults for
        // this setting as well.
        if (options.getMaxTokens() != null) body.put("max_tokens", options.getMaxTokens());
        JSONArray messages = new JSONArray();
        for (Message m : prompt.getInstructions()) {
            messages.addAll(toMessages(m));
        }
        body.put("messages", messages);
        if (promptOptions instanceof ToolCallingChatOptions) {
            JSONArray tools = new JSONArray();
            for (ToolCallback cb : ((ToolCallingChatOptions) promptOptions).getToolCallbacks()) {
                ToolDefinition def = cb.getToolDefinition();
                JSONObject fn = new JSONObject(true);
                fn.put("name", def.name());
                fn.put("description", def.description());
                fn.put("parameters", JSON.parseObject(def.inputSchema()));
                tools.add(new JSONObject(Map.of("type", "function", "function", fn)));
            }
            if (!tools.isEmpty()) body.put("tools", tools);
        }
        if (options.getExtraBody() != null) body.putAll(options.getExtraBody());

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (options.getApiKey() != null) headers.setBearerAuth(options.getApiKey());
        String reply = restTemplate.postForObject(options.getBaseUrl() + "/chat/completions",
                new HttpEntity<>(body.toJSONString(), headers), String.class);
        return toChatResponse(JSON.parseObject(reply), model);
    }

    @Override
    public ChatOptions getDefaultOptions() {
        return ChatOptions.builder().model(options.getModel()).temperature(options.getTemperature())
                .maxTokens(options.getMaxTokens()).build();
    }

    private static List<JSONObject> toMessages(Message m) {
        List<JSONObject> out = new ArrayList<>();
        if (m instanceof ToolResponseMessage) {
            for (ToolResponseMessage.ToolResponse r : ((ToolResponseMessage) m).getResponses()) {
                JSONObject t = new JSONObject(true);
                t.put("role", "tool");
                t.put("tool_call_id", r.id());
                t.put("content", r.responseData());
                out.add(t);
            }
            return out;
        }
        JSONObject msg = new JSONObject(true);
        msg.put("role", m.getMessageType().getValue());
        msg.put("content", m.getText());
        if (m instanceof AssistantMessage && ((AssistantMessage) m).hasToolCalls()) {
            JSONArray calls = new JSONArray();
            for (AssistantMessage.ToolCall c : ((AssistantMessage) m).getToolCalls()) {
                calls.add(new JSONObject(Map.of("id", c.id(), "type", "function",
                        "function", Map.of("name", c.name(), "arguments", c.arguments()))));
            }
            msg.put("tool_calls", calls);
        }
        out.add(msg);
        return out;
    }

    private static ChatResponse toChatResponse(JSONObject reply, String model) {
        List<Generation> generations = new ArrayList<>();
        JSONArray choices = reply.getJSONArray("choices");
        for (int i = 0; choices != null && i < choices.size(); i++) {
            JSONObject message = choices.getJSONObject(i).getJSONObject("message");
            List<AssistantMessage.ToolCall> toolCalls = new ArrayList<>();
            JSONArray calls = message.getJSONArray("tool_calls");
            for (int j = 0; calls != null && j < calls.size(); j++) {
                JSONObject c = calls.getJSONObject(j);
                JSONObject fn = c.getJSONObject("function");
                toolCalls.add(new AssistantMessage.ToolCall(c.getString("id"), "function",
                        fn.getString("name"), fn.getString("arguments")));
            }
            generations.add(new Generation(AssistantMessage.builder()
                    .content(message.getString("content")).toolCalls(toolCalls).build()));
        }
        ChatResponseMetadata.Builder metadata = ChatResponseMetadata.builder()
                .model(reply.getString("model") != null ? reply.getString("model") : model);
        JSONObject usage = reply.getJSONObject("usage");
        if (usage != null) {
            metadata.usage(new DefaultUsage(usage.getInteger("prompt_tokens"), usage.getInteger("completion_tokens")));
        }
        return new ChatResponse(generations, metadata.build());
    }

    public static class Builder {
        private OpenAiChatOptions options;

        public Builder options(OpenAiChatOptions options) {
            this.options = options;
            return this;
        }

        public OpenAiChatModel build() {
            return new OpenAiChatModel(options);
        }
    }
}
