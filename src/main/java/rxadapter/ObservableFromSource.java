/*
 * Exposes a CompletableSource as an Observable of any T that emits no items. Each subscriber is
 * wrapped in RxJava's FromCompletableObserver, which relays only completion or error to it.
 */
package rxadapter;

import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;

import io.reactivex.rxjava3.internal.operators.observable.ObservableFromCompletable;

public final class ObservableFromSource<T> extends Observable<T> {

	public final CompletableSource source;
	
	public ObservableFromSource(CompletableSource source) {
		
		this.source = source;
	}
		
	@Override
	public void subscribeActual(Observer<? super T> observer) {

        source.subscribe(new ObservableFromCompletable.FromCompletableObserver<>(observer));
	}
}
