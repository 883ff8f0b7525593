/*
 * Binds the mail service as a singleton, so one SMTP session is shared by all injections.
 */
package driven.server.smtp;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Singleton;

public class SMTPModule implements Module {
    public void configure(Binder binder) {
        binder.bind(SMTPService.class).in(Singleton.class);
    }
}
