/*
 * Wraps an ArrayList, forwards every add, set and remove to it, then notifies observers through a
 * private Observable. AbstractList builds its other changes, such as add(T) and clear, from these
 * methods, so clearing three items notifies three times. Observers run on the calling thread
 * before the method returns.
 */
package com.lanmetra.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * A list that tells its observers about every change: each add, set or remove calls
 * Observer.update once.
 */
public class ObservableList<T> extends AbstractList<T> {
    private final ArrayList<T> items = new ArrayList<>();
    private final Notifier notifier = new Notifier();

    public void addObserver(Observer observer) {
        notifier.addObserver(observer);
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public T set(int index, T element) {
        T previous = items.set(index, element);
        notifier.changed();
        return previous;
    }

    @Override
    public void add(int index, T element) {
        items.add(index, element);
        // Only size changes bump modCount, so AbstractList's iterators fail fast after an add or
        // remove but not after a set.
        modCount++;
        notifier.changed();
    }

    @Override
    public T remove(int index) {
        T removed = items.remove(index);
        modCount++;
        notifier.changed();
        return removed;
    }

    /**
     * Observable's change flag can only be set from a subclass.
     */
    private static final class Notifier extends Observable {
        void changed() {
            setChanged();
            // notifyObservers calls observers only while the flag is set and then clears it, so
            // each change notifies once, with a null argument.
            notifyObservers();
        }
    }
}
