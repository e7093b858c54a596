/*
 * Binds an elliptic curve to group parameters and builds a ScaleXPointMap from the parameters'
 * modulus, first converted to a field element of that curve.
 */
package app.crypto3;

import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.math.ec.ECPointMap;
import org.spongycastle.math.ec.ScaleXPointMap;

public class KeyAgreement implements Agreement {
    public final ECCurve engine;
    public final GroupParams params;
    @SuppressWarnings("FieldCanBeLocal")
    public final ECPointMap wrapper;

    public KeyAgreement(ECCurve engine, GroupParams params) {
        this.engine = engine;
        this.params = params;
        this.wrapper = new ScaleXPointMap(engine.fromBigInteger(params.getModulus()));
    }
}
