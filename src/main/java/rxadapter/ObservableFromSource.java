package rxadapter;

import reactive.CompletableSource;
import reactive.Observable;
import reactive.Observer;

import io.reactivex.rxjava3.internal.operators.observable.k0_2;

/**
 * Never emits items; the observer is wrapped so the source's completion signals pass through.
 */
public final class ObservableFromSource<T> extends Observable<T> {

	public final CompletableSource source;
	
	public ObservableFromSource(CompletableSource source) {
		
		this.source = source;
	}
		
	@Override
	public void subscribeActual(Observer<? super T> observer) {

        source.subscribe(new k0_2.a_2<>(observer));
	}
}
