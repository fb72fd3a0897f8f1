// Stand-in for the Amazon SES Body: the plain-text content of a message.
package com.amazonaws.services.simpleemail.model;

public class Body {

    private final Content text;

    public Body(Content text) {
        this.text = text;
    }

    public Content getText() {
        return text;
    }
}
