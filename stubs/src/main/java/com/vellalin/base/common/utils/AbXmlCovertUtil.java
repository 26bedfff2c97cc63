package com.vellalin.base.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.deser.FromXmlParser;

/**
 * Replacement for the platform's XML converter, with Jackson XML.
 */
public final class AbXmlCovertUtil {

    private static final XmlMapper XML_MAPPER = XmlMapper.builder()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .enable(FromXmlParser.Feature.EMPTY_ELEMENT_AS_NULL)
            .findAndAddModules()
            .build();

    private AbXmlCovertUtil() {
    }

    public static String covert2Xml(Object object) throws JsonProcessingException {
        return XML_MAPPER.writeValueAsString(object);
    }

    /**
     * Reads xml as the first of classes (the root type).
     */
    public static Object covert2Object(String xml, Class<?>... classes) throws JsonProcessingException {
        return XML_MAPPER.readValue(xml, classes[0]);
    }
}
