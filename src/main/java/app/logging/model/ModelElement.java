package app.logging.model;

import b0.d_2;

import java.util.List;
import java.util.Map;

/**
 * Passes the collected models, name and property map straight to the superclass.
 */
public class ModelElement extends i0.a_2<ch.qos.logback.classic.spi.c> {

    public ModelElement(List<d_2> modelE, String name, Map<String, String> propertyMapE) {
        super(modelE, name, propertyMapE);
    }
}
