// Stand-in for the Amazon SES Destination: the To addresses.
package com.amazonaws.services.simpleemail.model;

import java.util.ArrayList;
import java.util.List;

public class Destination {

    private final List<String> toAddresses;

    public Destination(List<String> toAddresses) {
        this.toAddresses = new ArrayList<>(toAddresses);
    }

    public List<String> getToAddresses() {
        return toAddresses;
    }
}
