/*
 * Wraps one Jackson mapper that turns DTOs into JSON text and reads them back from strings,
 * streams or trees, and converts between object shapes. Callers either use the static instance or
 * receive the component instance by reference; these are separate objects with the same settings.
 */
package com.adobe.aem.guides.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import org.osgi.service.component.annotations.Component;

/**
 * One shared JSON mapper for the DTOs that the APIs read and write; also a service for the components that take it by reference.
 */
@Component(service = JsonUtils.class)
public class JsonUtils {

    private static final JsonUtils INSTANCE = new JsonUtils();

    /**
     * Unknown JSON properties are ignored when reading, and a type with no serializable properties
     * is written as {} instead of failing.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    public static JsonUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Jackson's checked exception is rethrown unchecked, so callers need no throws clause but
     * still see the failure.
     */
    public String getJson(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public <T> T getObjectFromJsonString(String json, Class<T> type) throws JsonProcessingException {
        return mapper.readValue(json, type);
    }

    public <T> T getObjectFromJsonString(String json, TypeReference<T> type) throws JsonProcessingException {
        return mapper.readValue(json, type);
    }

    public <T> T getObjectFromFileStream(InputStream stream, Class<T> type) throws IOException {
        return mapper.readValue(stream, type);
    }

    public <T> T getObjectFromJson(JsonNode node, Class<T> type) throws JsonProcessingException {
        return mapper.treeToValue(node, type);
    }

    /**
     * Converts through Jackson's intermediate tree, for example a Map into a DTO; a mismatch
     * surfaces as IllegalArgumentException.
     */
    public <T> T convert(Object from, Class<T> type) {
        return mapper.convertValue(from, type);
    }
}
