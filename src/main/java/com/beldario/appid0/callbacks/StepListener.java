package com.beldario.appid0.callbacks;

/**
 * Step progress hooks: idle, first step, and halfway.
 */
public interface StepListener {
    void onIdle();
    void onFirstStep();
    void onHalfway();
}
