/*
 * Bridges the web layer to a native DDS library through JNI. The library is loaded once when the
 * class initializes, and the result is fixed in NATIVE_AVAILABLE, which every entry point checks
 * before any native call. solveLeads and solvePosition validate arguments on the calling thread,
 * run the native call on a background task and resolve with the JSON object text it returns.
 */
package com.welravia.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WelraViaDds")
public final class WelraViaDdsPlugin extends Plugin {
    /**
     * Set once by the static block; a failed load leaves it false for the life of the process, so
     * callers get a rejection or IllegalStateException rather than UnsatisfiedLinkError.
     */
    private static final boolean NATIVE_AVAILABLE;

    static {
        boolean available = false;
        try {
            System.loadLibrary("welravia_dds");
            available = true;
        } catch (UnsatisfiedLinkError ignored) {
        }
        NATIVE_AVAILABLE = available;
    }

    private static native String nativeVersion();

    /**
     * The native methods return JSON object text; the plugin methods parse it with JSObject, so
     * text that is not a JSON object makes the call reject.
     */
    private static native String nativeSolveLeads(
            String pbn, int trump, int leader);

    private static native String nativeSolvePosition(
            String pbn, int trump, int leader,
            String currentSuits, String currentRanks);

    /**
     * Package-private routes straight to the native calls, without a PluginCall, that throw
     * IllegalStateException when the library did not load.
     */
    static String solveLeadsForTest(
            final String pbn, final int trump, final int leader) {
        if (!NATIVE_AVAILABLE) throw new IllegalStateException("Libreria DDS nativa non disponibile.");
        return nativeSolveLeads(pbn, trump, leader);
    }

    static String solvePositionForTest(
            final String pbn, final int trump, final int leader,
            final String currentSuits, final String currentRanks) {
        if (!NATIVE_AVAILABLE) throw new IllegalStateException("Libreria DDS nativa non disponibile.");
        return nativeSolvePosition(pbn, trump, leader, currentSuits, currentRanks);
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        final JSObject result = new JSObject();
        result.put("available", NATIVE_AVAILABLE);
        if (NATIVE_AVAILABLE) {
            result.put("version", nativeVersion());
        }
        call.resolve(result);
    }

    @PluginMethod
    public void solveLeads(PluginCall call) {
        final String pbn = call.getString("pbn");
        final Integer trump = call.getInt("trump");
        // The JS argument named first is passed to the native code as the leader.
        final Integer leader = call.getInt("first");
        // Availability is checked before arguments, so without the library every request gets the
        // same rejection.
        if (!NATIVE_AVAILABLE) {
            call.reject("Libreria DDS nativa non disponibile.");
            return;
        }
        if (pbn == null || trump == null || leader == null) {
            call.reject("Richiesta DDS incompleta.");
            return;
        }
        execute(() -> {
            try {
                call.resolve(new JSObject(
                        nativeSolveLeads(pbn, trump, leader)));
            } catch (Exception e) {
                call.reject("Calcolo DDS fallito.", e);
            }
        });
    }

    @PluginMethod
    public void solvePosition(PluginCall call) {
        final String pbn = call.getString("pbn");
        final Integer trump = call.getInt("trump");
        final Integer leader = call.getInt("first");
        // Missing current-trick strings default to empty, so the native call receives an empty
        // string instead of null.
        final String currentSuits = call.getString("currentSuits", "");
        final String currentRanks = call.getString("currentRanks", "");
        if (!NATIVE_AVAILABLE) {
            call.reject("Libreria DDS nativa non disponibile.");
            return;
        }
        if (pbn == null || trump == null || leader == null) {
            call.reject("Richiesta DDS incompleta.");
            return;
        }
        execute(() -> {
            try {
                call.resolve(new JSObject(nativeSolvePosition(
                        pbn, trump, leader,
                        currentSuits, currentRanks)));
            } catch (Exception e) {
                call.reject("Calcolo posizione DDS fallito.", e);
            }
        });
    }
}
