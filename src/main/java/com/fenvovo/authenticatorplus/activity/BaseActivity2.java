package com.fenvovo.authenticatorplus.activity;

/**
 * A ThemedActivity whose subclasses give their layout either as getLayoutId() or as getLayoutResId().
 */
public abstract class BaseActivity2 extends ThemedActivity {

    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected int getLayoutResId() {
        return getLayoutId();
    }
}
