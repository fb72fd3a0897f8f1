// Stand-in for the Amazon SES SendEmailRequest: sender, recipients and message.
package com.amazonaws.services.simpleemail.model;

public class SendEmailRequest {

    /**
     * Fields are fixed here; the AWS class also offers setters.
     */
    private final String source;
    private final Destination destination;
    private final Message message;

    public SendEmailRequest(String source, Destination destination, Message message) {
        this.source = source;
        this.destination = destination;
        this.message = message;
    }

    public String getSource() {
        return source;
    }

    public Destination getDestination() {
        return destination;
    }

    public Message getMessage() {
        return message;
    }
}
