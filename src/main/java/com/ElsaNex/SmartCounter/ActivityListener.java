package com.ElsaNex.SmartCounter;

/**
 * Receives scale updates: weight readings with unit and stability, battery level, and Bluetooth
 * connection state changes.
 */
public interface ActivityListener {
     /*
     *  Notifies a new weight reading with its value, unit and stability.
     * @param v = float weight value
     *        u = string weight unit
     *        s = int stability
     */
     public void  notificationWeightReadingUpdate( float v, String u, int s);

    /**
     * Notifies the current battery power level.
     * @param b = battery power level
     */
     public void  notificationBatteryStatusUpdate(int b);

    /**
     * Notifies the Bluetooth connection status.
     * @ param b = bluetooth connection status
     */
     public void updateBlueToothStatus(Boolean b);

}
