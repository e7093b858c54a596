package app.logging.model;

import b0.d_2;

import c0.i_2;

import ch.qos.logback.core.joran.spi.ActionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class ModelAction extends a0.b_2 implements b0.c {

    public List<d_2> models;

    @Override
    public void E(i_2 ec, String name, Attributes atributes) throws ActionException {
        // A fresh list per element, so models from an earlier element never carry over.
        models = new ArrayList<d_2>();
        // start collecting the nested events
        ec.E(this);
    }

    @Override
    public void G(i_2 ec, String name) throws ActionException {
        // stop collecting the nested events
        com.pelsavio.entsecurity.R(this);
        Object o = ec.O();
        // Only a ModelHolder receives the built element; otherwise the collected models are
        // dropped.
        if (o instanceof ModelHolder) {
            ModelHolder ps = (ModelHolder) o;
            Map<String, String> propertyMap = ec.I();
            ps.H(new ModelElement(models, ps.G(), propertyMap));
        }
    }

    @Override
    public void l(d_2 da) {
        models.add(da);
    }

}
