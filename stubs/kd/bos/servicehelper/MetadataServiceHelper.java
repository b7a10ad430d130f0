// Stand-in for the host platform: reads an entity's field keys from metadata/<entity>.txt on the class path, one a line.
package kd.bos.servicehelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        Map<String, String> fields = new LinkedHashMap<>();
        InputStream in = MetadataServiceHelper.class.getResourceAsStream("/metadata/" + entity + ".txt");
        if (in != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                reader.lines().map(String::trim).filter(line -> !line.isEmpty()).forEach(key -> fields.put(key, key));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new MainEntityType(entity, fields);
    }
}
