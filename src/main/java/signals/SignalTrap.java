/*
 * Handler that swallows every signal it is installed for.
 */
package signals;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public final class SignalTrap implements SignalHandler {

    // Signals are ignored
    @Override
    public void handle(Signal signal) {
    }
}
