/*
 * Contract for a disposable container: remove drops an item and disposes it, while delete only
 * drops it.
 */
package app.rx;

import io.reactivex.rxjava3.disposables.Disposable;

public interface DisposableSet {

    boolean remove(Disposable d);


    boolean add(Disposable d);

    boolean delete(Disposable d);
}
