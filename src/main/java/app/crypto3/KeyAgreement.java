package app.crypto3;

import app.math.Engine;
import app.config.RepackNotifier;
import app.math.ValueRepackNotifier;

public class KeyAgreement implements Agreement {
    public final Engine engine;
    public final GroupParams params;
    @SuppressWarnings("FieldCanBeLocal")
    public final RepackNotifier wrapper;

    public KeyAgreement(Engine engine, GroupParams params) {
        // The notifier is built once from the group modulus; a null params throws
        // NullPointerException here.
        this.engine = engine;
        this.params = params;
        this.wrapper = new ValueRepackNotifier(engine.fromBigInteger(params.getModulus()));
    }
}
