// Stand-in for the Amazon SES Content: one piece of message text.
package com.amazonaws.services.simpleemail.model;

public class Content {

    private final String data;

    public Content(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
