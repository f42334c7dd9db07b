/*
 * Runs each chosen FirstScreen method, prints every failure's header and trace, and exits 0 only
 * if all passed.
 */
package com.galtevik.song.ringtone.kw.tools;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;

/** Plain main: runs FirstScreen (all of it, or the methods named as arguments). */
public class ShowScreen {
    public static void main(String[] args) {
        // Set before Robolectric starts, so it instruments the Android jars itself.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        JUnitCore core = new JUnitCore();
        boolean ok = true;
        // With no arguments only printTexts runs.
        for (String method : args.length > 0 ? args : new String[] {"printTexts"}) {
            Result r = core.run(Request.method(FirstScreen.class, method));
            r.getFailures().forEach(f -> System.err.println(f.getTestHeader() + ": " + f.getTrace()));
            ok &= r.wasSuccessful();
        }
        System.exit(ok ? 0 : 1);
    }
}
