/*
 * Runs the bundled BEN ONNX models for the web layer through ONNX Runtime. Each allowed model is
 * copied from assets to app storage on first use, and a session is built from that file and cached
 * until the plugin is destroyed. run turns each JSON input ({data, shape}) into a float tensor,
 * runs the session and returns every output as its shape plus a flat float list. listModels loads
 * every session to report their input and output signatures. The environment created in load must
 * exist before any session is built.
 */
package com.welravia.app;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

@CapacitorPlugin(name = "WelraViaBen")
public final class WelraViaBenPlugin extends Plugin {
    static final String BEN_VERSION = "0.8.8.6";
    /**
     * Reported by isAvailable; its first eight characters also name the storage directory for
     * copied models, so a different value here copies every model again.
     */
    static final String BEN_COMMIT = "2a0c6a2941fd0d000384941984da825394606187";
    /**
     * Allow-list: validateModelName rejects any other name, each entry maps to asset
     * ben/models/<name>.onnx and to <name>.onnx on disk, and the array length is reported as
     * modelCount.
     */
    static final String[] MODEL_NAMES = {
            "bidder", "bidinfo", "contract", "trick",
            "lead_suit", "lead_nt", "decl_suit", "decl_nt",
            "dummy_suit", "dummy_nt", "lefty_suit", "lefty_nt",
            "righty_suit", "righty_nt", "single_dummy", "double_dummy",
    };
    private static final String ASSET_PREFIX = "ben/models/";

    private OrtEnvironment environment;
    /**
     * Sessions keyed by model name; entries are added only inside the synchronized getSession and
     * closed in handleOnDestroy.
     */
    private final Map<String, OrtSession> sessions = new ConcurrentHashMap<>();

    @Override
    public void load() {
        environment = OrtEnvironment.getEnvironment("WelraViaBEN");
    }

    @Override
    protected void handleOnDestroy() {
        // Each close is tried on its own and its failure ignored, so one failing session does not
        // stop the others closing or the map being cleared.
        for (final OrtSession session : sessions.values()) {
            try {
                session.close();
            } catch (OrtException ignored) {
            }
        }
        sessions.clear();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        // Reports only whether the environment exists; no model is loaded or checked here, so run
        // can still fail later on a missing asset.
        result.put("available", environment != null);
        result.put("version", BEN_VERSION);
        result.put("commit", BEN_COMMIT);
        result.put("modelCount", MODEL_NAMES.length);
        call.resolve(result);
    }

    @PluginMethod
    public void listModels(PluginCall call) {
        // Runs on a background task because the first listing may copy all sixteen assets and
        // build every session; any single failure rejects the whole listing.
        execute(() -> {
            try {
                JSArray models = new JSArray();
                for (final String name : MODEL_NAMES) {
                    final OrtSession session = getSession(name);
                    final JSObject model = new JSObject();
                    model.put("name", name);
                    model.put("inputs", nodeInfoToJson(session.getInputInfo()));
                    model.put("outputs", nodeInfoToJson(session.getOutputInfo()));
                    models.put(model);
                }
                final JSObject result = new JSObject();
                result.put("models", models);
                call.resolve(result);
            } catch (Exception e) {
                call.reject("Impossibile caricare i modelli BEN.", e);
            }
        });
    }

    @PluginMethod
    public void run(PluginCall call) {
        final String modelName = call.getString("model");
        final JSObject inputs = call.getObject("inputs");
        // Checked before scheduling, so an incomplete request is rejected without loading a model.
        if (modelName == null || inputs == null) {
            call.reject("Richiesta BEN incompleta.");
            return;
        }

        execute(() -> {
            // Tensors are kept here so the finally block can close every one created, including
            // those made before a later input failed.
            final Map<String, OnnxTensor> tensors = new HashMap<>();
            try {
                final OrtSession session = getSession(modelName);
                final Iterator<String> names = inputs.keys();
                while (names.hasNext()) {
                    final String name = names.next();
                    // Each input key must hold an object with a numeric data array and an integer
                    // shape array; one bad entry aborts the whole request.
                    final JSObject encoded = inputs.getJSObject(name);
                    if (encoded == null) {
                        throw new IllegalArgumentException("Input BEN non valido: " + name);
                    }
                    final float[] data = floatArray(encoded.getJSONArray("data"));
                    final long[] shape = longArray(encoded.getJSONArray("shape"));
                    // For example, shape [1, 4, 32] requires exactly 128 values in data, in
                    // row-major order.
                    validateTensor(data.length, shape, name);
                    tensors.put(
                            name,
                            OnnxTensor.createTensor(environment, FloatBuffer.wrap(data), shape));
                }

                // The Result is closed when this block ends, after every output value has been
                // copied into JSON.
                try (OrtSession.Result output = session.run(Collections.unmodifiableMap(tensors))) {
                    final JSObject outputs = new JSObject();
                    for (final Map.Entry<String, OnnxValue> item : output) {
                        final JSObject tensor = new JSObject();
                        // Each output is cast to TensorInfo; a non-tensor output makes the cast
                        // throw, and the catch below turns that into a rejection.
                        final TensorInfo info = (TensorInfo) item.getValue().getInfo();
                        tensor.put("shape", new JSArray(info.getShape()));
                        // getValue gives a nested Java array shaped like the tensor; flattenFloats
                        // unrolls it, and the shape lets the caller rebuild the layout.
                        tensor.put("data", new JSArray(flattenFloats(item.getValue().getValue())));
                        outputs.put(item.getKey(), tensor);
                    }
                    final JSObject result = new JSObject();
                    result.put("outputs", outputs);
                    call.resolve(result);
                }
            } catch (Exception e) {
                call.reject("Inferenza BEN fallita.", e);
            } finally {
                // Inputs are closed whether inference succeeded or not; close errors are ignored
                // so the remaining tensors still close.
                for (final OnnxTensor tensor : tensors.values()) {
                    try {
                        tensor.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * Creates an environment itself when load has not run, then goes through the same validated,
     * cached getSession path.
     */
    synchronized OrtSession getSessionForTest(final String model)
            throws IOException, OrtException {
        if (environment == null) {
            environment = OrtEnvironment.getEnvironment("WelraViaBEN-test");
        }
        return getSession(model);
    }

    /**
     * Synchronized so two requests for an uncached model cannot both copy the asset and create a
     * session; the name check runs first, so only allow-listed names reach a file path.
     */
    private synchronized OrtSession getSession(final String model)
            throws IOException, OrtException {
        validateModelName(model);
        final OrtSession cached = sessions.get(model);
        if (cached != null) return cached;

        final File file = materializeAsset(model);
        try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
            options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
            final OrtSession session = environment.createSession(file.getAbsolutePath(), options);
            sessions.put(model, session);
            return session;
        }
    }

    /**
     * Copies the asset into app storage because the session is created from a file path. Example:
     * model trick becomes filesDir/ben-models/<first 8 chars of BEN_COMMIT>/trick.onnx.
     */
    private File materializeAsset(final String model) throws IOException {
        final File directory = new File(
                getContext().getFilesDir(), "ben-models/" + BEN_COMMIT.substring(0, 8));
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Impossibile creare la directory dei modelli BEN.");
        }
        final File destination = new File(directory, model + ".onnx");
        // A non-empty destination is reused as complete; this holds because the destination name
        // only appears after a full, synced copy is renamed into place.
        if (destination.isFile() && destination.length() > 0L) return destination;
        final File partial = new File(directory, model + ".onnx.partial");
        try (InputStream input = getContext().getAssets().open(ASSET_PREFIX + model + ".onnx");
                FileOutputStream output = new FileOutputStream(partial)) {
            final byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            // Syncs to storage before the rename; an interrupted copy leaves only the .partial
            // file, which the next attempt truncates and rewrites.
            output.getFD().sync();
        }
        if (!partial.renameTo(destination)) {
            throw new IOException("Impossibile finalizzare il modello BEN " + model + ".");
        }
        return destination;
    }

    private static void validateModelName(final String name) {
        for (final String entry : MODEL_NAMES) {
            if (entry.equals(name)) return;
        }
        throw new IllegalArgumentException("Modello BEN sconosciuto: " + name);
    }

    private static JSArray nodeInfoToJson(final Map<String, NodeInfo> nodes)
            throws JSONException {
        final JSArray result = new JSArray();
        for (final Map.Entry<String, NodeInfo> item : nodes.entrySet()) {
            final JSObject entry = new JSObject();
            entry.put("name", item.getKey());
            // Only tensor-typed nodes get shape and element type; other node kinds are listed by
            // name alone.
            if (item.getValue().getInfo() instanceof TensorInfo) {
                final TensorInfo tensor = (TensorInfo) item.getValue().getInfo();
                entry.put("shape", new JSArray(tensor.getShape()));
                entry.put("type", tensor.type.toString());
            }
            result.put(entry);
        }
        return result;
    }

    private static float[] floatArray(final JSONArray input)
            throws JSONException {
        if (input == null) throw new IllegalArgumentException("Dati del tensore mancanti.");
        final float[] output = new float[input.length()];
        for (int i = 0; i < input.length(); ++i) {
            // Values narrow from double to float, losing extra precision; a non-numeric element
            // makes getDouble throw and the request is rejected.
            output[i] = (float) input.getDouble(i);
        }
        return output;
    }

    private static long[] longArray(final JSONArray input)
            throws JSONException {
        if (input == null) throw new IllegalArgumentException("Forma del tensore mancante.");
        final long[] output = new long[input.length()];
        for (int i = 0; i < input.length(); ++i) output[i] = input.getLong(i);
        return output;
    }

    private static void validateTensor(
            final int length, final long[] shape, final String name) {
        // Starts at 1, so an empty shape expects exactly one value; zero or negative dimensions
        // are refused, and multiplyExact throws ArithmeticException on overflow, which run also
        // turns into a rejection.
        long elements = 1;
        for (final long dimension : shape) {
            if (dimension <= 0) {
                throw new IllegalArgumentException("Dimensione non valida per " + name + ".");
            }
            elements = Math.multiplyExact(elements, dimension);
        }
        if (elements != length) {
            throw new IllegalArgumentException(
                    "Input " + name + ": attesi " + elements + " valori, ricevuti " + length + ".");
        }
    }

    private static List<Float> flattenFloats(final Object value) {
        final List<Float> output = new ArrayList<>();
        flattenInto(value, output);
        return output;
    }

    /**
     * Walks nested arrays in index order, so a float[2][3] becomes six values row by row.
     * Array.get boxes primitive elements, which take the Number branch, so integer outputs also
     * become floats; null is skipped and any other non-array object is refused.
     */
    private static void flattenInto(final Object value, final List<Float> output) {
        if (value == null) return;
        if (value instanceof Number) {
            output.add(((Number) value).floatValue());
            return;
        }
        if (!value.getClass().isArray()) {
            throw new IllegalArgumentException("Output ONNX non tensoriale.");
        }
        final int length = Array.getLength(value);
        for (int i = 0; i < length; ++i) flattenInto(Array.get(value, i), output);
    }
}
