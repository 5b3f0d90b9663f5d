/*
 * Base for views hosted by a container. The constructor calls setViewType and setListener, and
 * subclasses build mShowView in initWithData; findViewById and getView depend on mShowView. The
 * container then pushes updates and errors by event type and calls the life-cycle hooks, which are
 * empty here for subclasses to override.
 */
package com.bridetra.platform.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bridetra.platform.controllermanager.EventType;
import com.bridetra.platform.controllermanager.ViewType;

/**
 * A view the container shows: it builds mShowView in initWithData and follows the container's life cycle.
 */
public abstract class DKBaseView {
    /**
     * Null until a subclass assigns it, and findViewById dereferences it.
     */
    protected ViewGroup mShowView;
    protected ViewType mViewType;

    public DKBaseView(Activity activity) {
        // Both calls run inside the superclass constructor, before the subclass's own field
        // initializers have run.
        setViewType();
        setListener();
    }

    protected abstract void setViewType();

    protected abstract void setListener();

    public abstract void initWithData(Object data);

    public abstract void updateWithData(EventType eventType, Object data);

    public abstract void onError(EventType eventType, int errCode);

    public abstract void onDestroy();

    public View findViewById(int id) {
        return mShowView.findViewById(id);
    }

    public View getView() {
        return mShowView;
    }

    public ViewType getViewType() {
        return mViewType;
    }

    /** The container finds its views by this id. */
    public int getViewId() {
        // The id comes from hashCode, which is identity-based unless a subclass overrides it, so
        // it is not stable across runs.
        return hashCode();
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onRestart() {
    }

    public void onPause() {
    }

    public void onStop() {
    }
}
