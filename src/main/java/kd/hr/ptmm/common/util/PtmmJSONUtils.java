/*
 * Serializes any value to a JSON string through one shared Jackson ObjectMapper.
 */
package kd.hr.ptmm.common.util;

import java.io.UncheckedIOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class PtmmJSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String serialize(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // Jackson's checked error is rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
