package io.annot8.components.comms.processors;

/** Stand-in for annot8's comms Telephone processor, which can't be had here: annotates numbers in international form (+44 20 7946 0018). */
public class Telephone extends PhoneNumbers {

    public Telephone() {
        super("ZZ", true);
    }
}
