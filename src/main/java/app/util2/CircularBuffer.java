/*
 * A fixed-capacity ring buffer: once full, each add overwrites the oldest element. start is the
 * oldest slot, head is the next slot to write, and count is how many are held. With capacity 3,
 * adding a, b, c and then d gives slots [d, b, c] with start 1, so get(0) is b and get(2) is d.
 */
package app.util2;

import java.util.ArrayList;
import java.util.List;

public class CircularBuffer<E> {
    public E[] elements;
    public int capacity;
    public int start;
    public int count;
    public int head;

    public CircularBuffer(int i) throws IllegalArgumentException {
        if (i < 1) {
            throw new IllegalArgumentException("The maxSize argument (" + i + ") is not a positive integer.");
        }
        this.allocate(i);
    }

    public void add(E object) {
        this.elements[this.head] = object;
        ++this.head;
        if (this.head == this.capacity) {
            this.head = 0;
        }

        if (this.count < this.capacity) {
            ++this.count;
        } else {
            ++this.start;
            if (this.start == this.capacity) {
                this.start = 0;
            }
        }
    }

    public List<E> toList() {
        List<E> arrayList = new ArrayList<E>();
        for (int i = 0; i < this.size(); ++i) {
            arrayList.add(this.get(i));
        }
        return arrayList;
    }

    public E get(int n) {
        if (n < 0 || n >= this.count) {
            // An index out of range returns null, which looks the same as a stored null.
            return null;
        }
        int n2 = (this.start + n) % this.capacity;
        return this.elements[n2];
    }

    public final void allocate(int n) {
        this.capacity = n;
        this.elements = (E[]) new Object[this.capacity];
        this.start = 0;
        this.head = 0;
        this.count = 0;
    }

    public int size() {
        return this.count;
    }
}
