/*
 * Writes Server-Sent Events frames to a servlet response and records whether the client is still
 * reachable. sendEvent and sendPing each write and flush immediately, and the first failed write
 * sets closed, after which both stop writing.
 */
package org.jeecg.modules.chat2bi.ask.support;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

/**
 * SSE 写出器（text/event-stream），用于问数进度推送：一次写出失败即把客户端视为断开，
 * 之后的推送直接忽略，调用方可通过 {@link #isClosed()} 判断是否中断。
 */
@Slf4j
public class SseWriter {

    private static final ObjectMapper mapper = new ObjectMapper();
    private final HttpServletResponse response;
    private boolean closed;

    public SseWriter(HttpServletResponse response) {
        this.response = response;
    }

    /** 推一个事件；写出失败则标记连接已断开。data 用 Jackson 序列化为 JSON。 */
    public void sendEvent(String event, Object data) {
        if (closed) return;
        try {
            // e.g. event "progress" with data {"step":1} writes event and data lines ended by a
            // blank line; Jackson's default output is single-line, so one data line holds the
            // whole JSON.
            String frame = "event: " + event + "\n" + "data: " + mapper.writeValueAsString(data) + "\n\n";
            ServletOutputStream out = response.getOutputStream();
            out.write(frame.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception e) {
            // Once set, closed is never cleared, so later events are dropped for this writer.
            closed = true;
            log.warn("[chat2bi] 问数进度推送中断：{}", e.getMessage());
        }
    }

    public boolean isClosed() { return closed; }

    /**
     * 发 SSE 注释行 ": ping\n\n" 作为心跳（':' 开头的行客户端会忽略）。
     * 连接未断时连续写两次；任一次写出失败即标记断开。
     * <b>返回值</b>：true = 连接已断开；false = 仍连通。
     */
    public boolean sendPing() {
        // If already closed, nothing is written and true is returned at once.
        for (int i = 0; i < 2 && !closed; i++) {
            try {
                ServletOutputStream out = response.getOutputStream();
                out.write(": ping\n\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception e) {
                closed = true;
            }
        }
        return closed;
    }
}
