package thread.naming;

import describer.Describer;

public interface ThreadDescriber extends Describer<Thread> {
}
