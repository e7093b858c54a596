/*
 * Builds a model for a host that keeps the label and the options read from a request at
 * construction.
 */
package app.config;

import app.request.Host;
import app.request.Request;

public class RepackNotifier extends BaseModel {
    public final String label;
    public final Options settings;

    public RepackNotifier(Host host, Request request) {
        super(host);
        label = request.getLabel();
        settings = request.getOptions();
    }
}
