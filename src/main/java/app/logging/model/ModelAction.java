/*
 * Records the SAX events nested inside its configuration element and turns them into an appender
 * factory for the sifting appender being configured. begin must run first: it creates the event
 * list and registers this action as an in-play listener. end unregisters it and passes the events,
 * the discriminator key and a copy of the context properties to the ModelHolder on top of the
 * object stack.
 */
package app.logging.model;

import ch.qos.logback.core.joran.action.Action;
import ch.qos.logback.core.joran.event.InPlayListener;
import ch.qos.logback.core.joran.event.SaxEvent;
import ch.qos.logback.core.joran.spi.InterpretationContext;

import ch.qos.logback.core.joran.spi.ActionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class ModelAction extends Action implements InPlayListener {

    /**
     * Events captured between begin and end; a new list is made on each begin, so one instance
     * collects for one element at a time.
     */
    public List<SaxEvent> models;

    @Override
    public void begin(InterpretationContext ec, String name, Attributes atributes) throws ActionException {
        models = new ArrayList<SaxEvent>();
        // start collecting the nested events
        ec.addInPlayListener(this);
    }

    @Override
    public void end(InterpretationContext ec, String name) throws ActionException {
        // stop collecting the nested events
        ec.removeInPlayListener(this);
        Object o = ec.peekObject();
        // Only a ModelHolder on top of the stack receives the factory; for any other object the
        // captured events are discarded.
        if (o instanceof ModelHolder) {
            ModelHolder ps = (ModelHolder) o;
            Map<String, String> propertyMap = ec.getCopyOfPropertyMap();
            ps.setAppenderFactory(new ModelElement(models, ps.getDiscriminatorKey(), propertyMap));
        }
    }

    @Override
    public void inPlay(SaxEvent da) {
        models.add(da);
    }

}
