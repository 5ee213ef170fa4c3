package deque;

import com.nostra13.universalimageloader.core.assist.deque.LinkedBlockingDeque;

/**
 * Deque that inserts and removes at the head, giving last-in-first-out order.
 */
public class StackDeque<T> extends LinkedBlockingDeque<T> {
    /**
     * Offering at the head makes the newest element the next one removed.
     */
    @Override
    public boolean offer(T t) {
        return super.offerFirst(t);
    }

    @Override
    public T remove() {
        return super.removeFirst();
    }
}
