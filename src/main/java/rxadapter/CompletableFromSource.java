package rxadapter;

import reactive.Completable;
import reactive.CompletableObserver;
import reactive.CompletableSource;

/**
 * Hands each subscriber straight to the wrapped source with no extra logic.
 */
public final class CompletableFromSource extends Completable {

    public final CompletableSource source;

    public CompletableFromSource(final CompletableSource source) {

        this.source = source;
    }

    @Override
    public void subscribeActual(CompletableObserver observer) {

        source.subscribe(observer);
    }
}
