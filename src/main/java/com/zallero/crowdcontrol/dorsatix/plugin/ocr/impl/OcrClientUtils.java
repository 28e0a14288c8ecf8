package com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl;

import com.google.common.collect.ImmutableList;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.util.LinkedMultiValueMap;

/** Helpers of OcrClient: multipart parts, query values and XML printing. */
public final class OcrClientUtils {

    private OcrClientUtils() {
    }

    /**
     * The list keeps the collection's iteration order.
     */
    public static <T, R> ImmutableList<R> mapToImmutableList(Collection<T> items, Function<? super T, R> mapper) {
        return items.stream().map(mapper).collect(ImmutableList.toImmutableList());
    }

    /** Bytes as a multipart file part with the given file name. */
    public static ByteArrayResource makeByteArrayResource(byte[] bytes, String filename) {
        // Anonymous subclass, because the multipart writer takes the part's file name from
        // getFilename. A plain ByteArrayResource gives null there.
        return new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return filename;
            }
        };
    }

    /** Text as a multipart file part (UTF-8) with the given file name. */
    public static ByteArrayResource makeByteArrayResource(String text, String filename) {
        return makeByteArrayResource(text.getBytes(StandardCharsets.UTF_8), filename);
    }

    /** Adds each upload as a file part named by its key, the file name being key + ".bin". */
    public static void putAll(Map<String, byte[]> binaryUploads, LinkedMultiValueMap<String, Object> map) {
        // For example, key "file" gives a part named "file" with the file name "file.bin".
        binaryUploads.forEach((key, bytes) -> map.add(key, makeByteArrayResource(bytes, key + ".bin")));
    }

    /** Adds each parameter under its name, its value mapped by the given function. */
    public static void putMapped(LinkedMultiValueMap<String, Object> map, Map<String, String> params,
                                 BiFunction<String, String, Object> mapper) {
        // add appends, so a name already in the map gets a second part rather than replacing the
        // first.
        params.forEach((key, value) -> map.add(key, mapper.apply(key, value)));
    }

    public static LinkedMultiValueMap<String, String> toMultiValueMap(Map<String, String> params) {
        LinkedMultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        // setAll replaces existing entries, leaving exactly one value per name.
        map.setAll(params);
        return map;
    }

    /** URL-encodes a query parameter value (UTF-8). */
    public static String encode(String value) {
        // Form encoding: a space becomes "+", not "%20".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The object marshalled by JAXB as an XML fragment under the given root element name. */
    @SuppressWarnings("unchecked")
    public static <T> String toXmlFragment(T value, String rootName) {
        try {
            // A new JAXBContext is built on every call, for the value's runtime class.
            Marshaller marshaller = JAXBContext.newInstance(value.getClass()).createMarshaller();
            // Fragment mode leaves out the XML declaration, so the output starts at the root
            // element.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
            StringWriter writer = new StringWriter();
            // Wrapping the value in a JAXBElement supplies the root name, so the class needs no
            // @XmlRootElement.
            marshaller.marshal(new JAXBElement<>(new QName(rootName), (Class<T>) value.getClass(), value), writer);
            return writer.toString();
        } catch (JAXBException e) {
            // Unchecked, so callers need not declare JAXBException.
            throw new IllegalStateException("cannot print " + value.getClass().getSimpleName() + " as XML", e);
        }
    }
}
