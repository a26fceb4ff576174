/*
 * Receives row, delete and update taps, each by adapter position.
 */
package com.ElsaNex.SmartCounter.SmartCounter.PillCounting;

public interface PillCountingListener
{

    void rowDidClicked(int position);
    void deleteClicked(int position);
    void updateClicked(int position);
}
