package io.annot8.components.cyber.processors;

import io.annot8.api.settings.NoSettings;
import io.annot8.conventions.AnnotationTypes;
import uk.gov.midaza.stubs.TypeDescriptor;

/** Stand-in for annot8's cyber IPv4 processor, which can't be had here: annotates dotted IPv4 addresses. */
public class IPv4 extends TypeDescriptor<NoSettings> {

    private static final String OCTET = "(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

    public IPv4() {
        super(AnnotationTypes.ANNOTATION_TYPE_IPADDRESS, "(?<![\\d.])(?:" + OCTET + "\\.){3}" + OCTET + "(?![\\d.]\\d)");
    }
}
