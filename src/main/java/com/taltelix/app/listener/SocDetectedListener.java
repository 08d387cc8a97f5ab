/*
 * Callback type that receives an integer soc value through onDetected.
 */
package com.taltelix.app.listener;

public abstract class SocDetectedListener {
    public abstract void onDetected(int soc);
}
