/*
 * Builds logback-classic appenders by replaying the recorded Joran events, handing its three
 * arguments unchanged to the library base class.
 */
package app.logging.model;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.joran.event.SaxEvent;
import ch.qos.logback.core.sift.AbstractAppenderFactoryUsingJoran;

import java.util.List;
import java.util.Map;

public class ModelElement extends AbstractAppenderFactoryUsingJoran<ILoggingEvent> {

    /**
     * The second argument is used as the discriminator key, which is what ModelAction passes here.
     */
    public ModelElement(List<SaxEvent> modelE, String name, Map<String, String> propertyMapE) {
        super(modelE, name, propertyMapE);
    }
}
