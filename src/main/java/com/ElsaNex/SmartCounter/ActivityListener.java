package com.ElsaNex.SmartCounter;

/**
 * Receives scale updates: weight readings with the sender's address and the scale's capacity,
 * battery level, and Bluetooth connection state changes.
 */
public interface ActivityListener {
     /*
     *  Notifies a new weight reading with its value, the sender's address and the scale's capacity.
     * @param weightInGrams = float weight value in grams
     *        deviceAddress = string address of the scale that sent it
     *        scaleCapacity = int capacity of the scale in grams
     */
     public void  notificationWeightReadingUpdate( float weightInGrams, String deviceAddress, int scaleCapacity);

    /**
     * Notifies the current battery power level.
     * @param batteryLevel = battery power level
     */
     public void  notificationBatteryStatusUpdate(int batteryLevel);

    /**
     * Notifies the Bluetooth connection status.
     * @ param isConnected = bluetooth connection status
     */
     public void updateBlueToothStatus(Boolean isConnected);

}
