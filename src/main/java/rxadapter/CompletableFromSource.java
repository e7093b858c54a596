/*
 * Exposes any CompletableSource as a Completable. Each subscription hands the observer straight to
 * the source, adding no scheduling or error handling.
 */
package rxadapter;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.CompletableSource;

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
