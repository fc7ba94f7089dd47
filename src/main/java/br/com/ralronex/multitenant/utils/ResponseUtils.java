/*
 * Writes a rejection straight to the servlet response: the status, a JSON content type and UTF-8
 * encoding, then a three-field body serialized by the caller's ObjectMapper. For FORBIDDEN the
 * body reads {"status":403,"error":"Forbidden","message":...}.
 */
package br.com.ralronex.multitenant.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;

/**
 * Answers a refused request with the given status and a JSON body carrying the message.
 */
public final class ResponseUtils {

    private ResponseUtils() {
    }

    public static void sendError(HttpServletResponse response, ObjectMapper objectMapper, HttpStatus status,
            String message) throws IOException {
        // LinkedHashMap keeps insertion order, so the JSON lists status, error and message in that
        // order.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status.value());
        body.put("error", status.getReasonPhrase());
        body.put("message", message);

        response.setStatus(status.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // The encoding is set before getWriter is called on the next line; otherwise the writer
        // would not use UTF-8 for the accented messages.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        objectMapper.writeValue(response.getWriter(), body);
    }
}
