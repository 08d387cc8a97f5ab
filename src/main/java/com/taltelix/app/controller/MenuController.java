/*
 * Holds the menu's current mode, which starts at MENU; nothing here changes it.
 */
package com.taltelix.app.controller;

public class MenuController extends AppController {

    private Mode currentMode = Mode.MENU;

    public Mode getCurrentMode() {
        return currentMode;
    }

    public enum Mode {
        MENU, CHG, RANGE, QR, SETTING, ROUTE, RESULTS
    }
}
