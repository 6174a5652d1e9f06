package io.annot8.components.cyber.processors;

import io.annot8.api.settings.NoSettings;
import io.annot8.conventions.AnnotationTypes;
import uk.gov.midaza.stubs.TypeDescriptor;

/**
 * Stand-in for annot8's cyber IPv6 processor, which can't be had here: annotates IPv6 addresses,
 * written in full (eight groups) or shortened with "::".
 */
public class IPv6 extends TypeDescriptor<NoSettings> {

    public IPv6() {
        super(AnnotationTypes.ANNOTATION_TYPE_IPADDRESS,
            "(?<![\\w:])(?:(?:H:){7}H|(?:H:){0,6}H?::(?:H:){0,5}H?)(?![\\w:])".replace("H", "[0-9A-Fa-f]{1,4}"));
    }
}
