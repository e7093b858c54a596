/*
 * Collects RxJava Disposables so they can all be disposed together. Once disposed, the container
 * stays disposed, and anything added later is disposed at once instead of stored. Reads of the
 * volatile flag let callers skip the lock on the fast path, and every change to the set is checked
 * again and made under this instance's monitor. dispose detaches the set inside the lock but
 * disposes its members outside it, so their dispose callbacks never run while the lock is held.
 */
package app.rx;

import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.CompositeException;
import io.reactivex.rxjava3.internal.util.ExceptionHelper;
import io.reactivex.rxjava3.internal.util.OpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class CompositeDisposable implements Disposable, DisposableSet{

     /**
      * Created on the first add and set back to null by dispose; null is treated as an empty set.
      */
     public OpenHashSet<Disposable> disposables;

     public volatile boolean disposed;

    @Override
    public boolean remove(Disposable disposable) {
        // Unlike delete, this also disposes the item, but only when it was actually found and
        // removed.
        if (delete(disposable)) {
            disposable.dispose();
            return true;
        } else {
            return false;
        }
    }

    public CompositeDisposable() {

    }


    @Override
    public boolean add(Disposable disposable) {


        Objects.requireNonNull(disposable, "disposable is null");

        // When the container is already disposed, control falls through to dispose the argument
        // and return false, so a late addition is not left running.
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    OpenHashSet<Disposable> set = disposables;
                    if (set == null) {
                        set = new OpenHashSet<>();
                        disposables = set;
                    }

                    // The result of set.add is ignored, so adding an instance that is already
                    // present still returns true.
                    set.add(disposable);
                    return true;
                }
            }
        }


        disposable.dispose();
        return false;
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }

        OpenHashSet<Disposable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            // The flag is set before the set is taken, so a concurrent add that gets the lock next
            // sees it and disposes its own argument.
            disposed = true;
            set = disposables;
            disposables = null;
        }

        disposeAll(set);


    }

    @Override
    public boolean delete(Disposable disposable) {
        Objects.requireNonNull(disposable, "disposable is null");
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            OpenHashSet<Disposable> set = disposables;
            if ( set != null && set.remove(disposable)) {
                return true;
            }
            return false;
        }
    }


    public void disposeAll(OpenHashSet<Disposable> set) {
        if (set == null) {
            return;
        }
        List<Throwable> errors = null;
        // keys() yields the set's backing slots; the instanceof test also skips empty (null)
        // slots.
        for (Object o : set.keys()) {
            if (o instanceof Disposable) {
                try {
                    ((Disposable) o).dispose();
                } catch (Throwable ex) {
                    // A fatal error is rethrown at once and the remaining items are not disposed;
                    // any other error is collected so that every remaining item still gets its
                    // dispose call.
                    Exceptions.throwIfFatal(ex);
                    if (errors == null) {
                        errors = new ArrayList<>();
                    }
                    errors.add(ex);
                }
            }
        }
        if (errors != null) {
            // A single error is rethrown through ExceptionHelper.wrapOrThrow, and two or more are
            // bundled into one CompositeException.
            if (errors.size() == 1) {
                throw ExceptionHelper.wrapOrThrow(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }

    public int size() {
        // A disposed container always reports 0.
        if (disposed) {
            return 0;
        }
        synchronized (this) {
            if (disposed) {
                return 0;
            }
            OpenHashSet<Disposable> set = disposables;
            return set != null ? set.size() : 0;
        }
    }


    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
