// Stand-in for the Amazon SES client interface (SES is not served): the calls the app makes.
package com.amazonaws.services.simpleemail;

import com.amazonaws.regions.Region;
import com.amazonaws.services.simpleemail.model.SendEmailRequest;

public interface AmazonSimpleEmailService {
    void setRegion(Region region);

    void sendEmail(SendEmailRequest request);
}
