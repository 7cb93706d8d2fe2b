/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no registry serves:
 * a MIDP 2.0 Canvas in full-screen mode, so that the soft keys reach
 * keyPressed as their raw key codes (-6 left, -7 right).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
