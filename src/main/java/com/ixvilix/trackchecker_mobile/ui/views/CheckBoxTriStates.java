package com.ixvilix.trackchecker_mobile.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Check box with the states unchecked, checked and (in tri-state mode) indeterminate, shown
 * checked and faded. A click moves to the next state.
 */
public class CheckBoxTriStates extends CheckBox {
    public static final int UNCHECKED = 0;
    public static final int CHECKED = 1;
    public static final int INDETERMINATE = 2;

    public interface OnTriStateCheckedChangeListener {
        void onTriStateCheckedChanged(CheckBoxTriStates checkBox, int state);
    }

    private int state = UNCHECKED;
    private boolean triStateMode;
    private OnTriStateCheckedChangeListener listener;

    public CheckBoxTriStates(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTriStateMode(boolean triStateMode) {
        this.triStateMode = triStateMode;
    }

    public int getState() {
        return state;
    }

    /** Sets the state; a change is reported to the listener */
    public void setState(int newState) {
        if (newState == state)
            return;

        state = newState;
        super.setChecked(newState != UNCHECKED);
        setAlpha(newState == INDETERMINATE ? 0.5f : 1f);

        if (listener != null)
            listener.onTriStateCheckedChanged(this, newState);
    }

    /** unchecked -> checked (-> indeterminate) -> unchecked */
    public void nextState() {
        setState(triStateMode ? (state + 1) % 3 : (state == UNCHECKED ? CHECKED : UNCHECKED));
    }

    @Override
    public void toggle() {
        nextState();
    }

    public void setOnTriStateCheckedChangeListener(OnTriStateCheckedChangeListener listener) {
        this.listener = listener;
    }
}
