/*
 * Presenter base that buffers view updates: sendToView runs an action at once when a view is
 * attached and queues it otherwise, and attachView replays the queue in FIFO order before
 * returning.
 */
package vn.garritia.sdk.ui.base;

import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;

public class BasePresenter<V extends BaseView> {

    private V view;

    private final Queue<ViewAction<V>> pendingActions = new LinkedList<>();

    public void attachView(V view) {
        this.view = view;
        while (!pendingActions.isEmpty()) {
            Objects.requireNonNull(pendingActions.poll()).call(view);
        }
    }

    public void detachView() {
        view = null;
    }

    public V getView() {
        return view;
    }

    public void sendToView(ViewAction<V> action) {
        if (view == null) {
            pendingActions.add(action);
        } else {
            action.call(view);
        }
    }
}
