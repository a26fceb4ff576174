/*
 * Callback interface that Menu_ListAdapter calls when a settings row or segment is tapped; index
 * arguments number segments from 1.
 */
package com.ElsaNex.SmartCounter.Menu;

public interface MenuListener {

    void buzzerControlClicked();

    void transmissionModeClicked(int index);

    void regionClicked();

    void defaultUnitClicked(int index);

    void preventPhoneLockWhileActiveClicked();

    void shutOffTimerClicked(int index);

    void languageClicked();

    void scaleTestClicked();

    void chatSupportClicked();

    void memberLoginClicked();

}
