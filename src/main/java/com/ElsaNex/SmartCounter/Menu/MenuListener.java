package com.ElsaNex.SmartCounter.Menu;

/**
 * Receives menu row actions from Menu_ListAdapter; index arguments start at 1.
 */
public interface MenuListener {

    void buzzerControlClicked();

    void tansmissionModeClicked(int index);

    void regionClicked();

    void defaultUnitClicked(int index);

    void preventPhoneLockWhileActiveClicked();

    void shutOffTimerClicked(int index);

    void languageClicked();

    void scaleTestlicked();

    void chatSupportClicked();

    void memberLoginClicked();

}
