package io.annot8.components.comms.processors;

/** Stand-in for annot8's comms USTelephone processor, which can't be had here: annotates US numbers written nationally ((202) 555-0143). */
public class USTelephone extends PhoneNumbers {

    public USTelephone() {
        super("US", false);
    }
}
