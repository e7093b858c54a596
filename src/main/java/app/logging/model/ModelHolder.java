package app.logging.model;

/**
 * ModelAction.G checks for this type before storing the element.
 */
public class ModelHolder extends i0.c<ch.qos.logback.classic.spi.c> {

}
