/*
 * Turns events into JSON text and back with a single ObjectMapper set up in the constructor. Type
 * information goes into an "@type" property through CustomTypeResolverBuilder, which writes
 * configured aliases in place of class names and maps them back on read. Both directions wrap any
 * failure in a RuntimeException that carries the event or the text involved.
 */
package com.vmware.hms.eventlog;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.vmware.hms.event.Event;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jackson binding of {@link Event}-s to Json.<br>
 * <br>
 */
public class AbstractJacksonEventBinding implements EventBinding<String> {

    /**
     * Keeps the JSON on one line.
     */
    public static final boolean INDENT_OUTPUT = false;

    public static final String TYPE_PROPERTY = "@type";

    protected static final Logger logger;

    static {
        logger = LoggerFactory.getLogger(AbstractJacksonEventBinding.class);
    }

    protected ObjectMapper mapper;

    /**
     * Initializes the {@link ObjectMapper} with the type aliases and the given mix-in annotations.
     */
    public AbstractJacksonEventBinding(Map<Class<?>,Class<?>> mixInAnnotations,
                                       Map<String, String> classNameToAliasMap) {
        this.mapper = new ObjectMapper();
        // Default typing applies to non-final types, so nested non-final values carry their own
        // "@type" as well.
        mapper.setDefaultTyping(new CustomTypeResolverBuilder(classNameToAliasMap));
        // Unknown fields are skipped, so JSON carrying properties the local class lacks still
        // deserializes.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.INDENT_OUTPUT, INDENT_OUTPUT);

        // A null map means no mix-ins; each entry lends the annotations of the value class to the
        // key class.
        if (mixInAnnotations != null) {
            for (Map.Entry<Class<?>,Class<?>> entry : mixInAnnotations.entrySet()) {
                Class<?> target = entry.getKey();
                Class<?> mixinSource = entry.getValue();
                mapper.addMixInAnnotations(target, mixinSource);
            }
        }
    }

    @Override
    public String serializeEvent(Event<?> event) {
        String serializedEvent;
        try {

            // Any exception, checked or not, becomes a RuntimeException with the event's toString
            // in its message.
            serializedEvent = mapper.writeValueAsString(event);
            if (logger.isTraceEnabled()) {
                logger.trace("event: " + event + " serialized to "
                    + serializedEvent);
            }
        } catch (Exception e) {
            throw new RuntimeException(
                "Unable to serialize event: " + event, e);
        }

        return serializedEvent;
    }

    @Override
    public Event<?> deserializeEvent(String serializedEvent) {
        try {
            // Reading into the Event interface works because "@type" picks the concrete class; an
            // alias is first turned back into a class name in typeFromId.
            Event<?> event = mapper.readValue(serializedEvent,
                Event.class);
            if (logger.isTraceEnabled()) {
                logger.trace("event: " + serializedEvent
                    + " deserialized to " + event);
            }
            return event;
        } catch (Exception e) {
            throw new RuntimeException(
                "Unable to deserialize event: \r\n" + serializedEvent, e);
        }
    }
}
