/*
 * Plays the uni-app runtime's part for the BlueIOTModule plug-in on a Robolectric device. device()
 * turns BLE on and routes android.util.Log to stdout. load() then builds the module from the class
 * that the assets' plug-in registry names for it, and call() invokes its @UniJSMethod methods
 * reflectively. run() replays the semicolon-separated calls given in the "calls" system property
 * in order, printing each callback's data. BlueIOTModuleTest reuses device, load and call, and
 * device must run before a module is opened, because BLE support is read from the same shadowed
 * PackageManager.
 */
package com.velritro.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

/**
 * The start of the plug-in: does the uni-app runtime's part on a Robolectric device. Run by name:
 * mvn -q test -Dtest=BlueIOTExample -Dcalls='init {}; open {"tagId":"258","channel":38}; print {"id":1}; close {}'
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadioShadow.class)
public class BlueIOTExample {
    /** The device: BLE on, the app's log printed. */
    static void device() {
        // Without this feature flag, open leaves nothing on air, as withoutBleOpenPutsNothingOnAir
        // shows.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowLog.stream = System.out;
    }

    /** Creates the module registered under this name in the app's assets. */
    static UniModule load(String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject registry;
        // A missing registry asset raises an IOException here; try-with-resources closes the
        // stream either way.
        try (InputStream in = context.getAssets().open("dcloud_uniplugins.json")) {
            registry = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The registry holds a nativePlugins array of groups, each with a plugins array of {name,
        // class} entries; the first entry whose name matches wins.
        for (Object group : registry.getJSONArray("nativePlugins")) {
            for (Object item : ((JSONObject) group).getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) item;
                if (name.equals(plugin.getString("name"))) {
                    // The named class needs a public no-argument constructor, and it must extend
                    // UniModule, or the cast throws ClassCastException.
                    UniModule module = (UniModule) Class.forName(plugin.getString("class"))
                            .getDeclaredConstructor().newInstance();
                    // Sets the instance field that the runtime would otherwise fill, so that the
                    // module's calls to getContext() reach the Robolectric application.
                    module.mUniSDKInstance = new UniSDKInstance(context);
                    return module;
                }
            }
        }
        throw new IllegalArgumentException("not registered: " + name);
    }

    /** Calls a JS method; one marked uiThread = false runs off the main thread. */
    static void call(UniModule module, String name, String options, UniJSCallback callback) throws Exception {
        // getMethods sees only public methods, inherited ones included. Overloads are not told
        // apart; the first annotated method with the name is used.
        for (Method method : module.getClass().getMethods()) {
            UniJSMethod js = method.getAnnotation(UniJSMethod.class);
            if (js != null && method.getName().equals(name)) {
                // The method is always given exactly two arguments, the parsed options as a
                // JSONObject and the callback; a method with another signature fails inside the
                // task.
                FutureTask<Object> task = new FutureTask<>(() -> method.invoke(module, JSON.parseObject(options), callback));
                if (js.uiThread()) {
                    task.run();
                } else {
                    new Thread(task).start();
                }
                // Blocks until the method returns, even on the worker thread, so calls run one
                // after another in the given order. Any exception comes back wrapped in an
                // ExecutionException.
                task.get();
                return;
            }
        }
        // An unknown name is only printed, so a mistyped call does not fail the run.
        System.out.println("not a JS method: " + name);
    }

    @Test
    public void run() throws Exception {
        device();
        UniModule module = load("BlueIOTModule");
        // With no property set, "" splits to a single empty entry, which the isEmpty check skips.
        // For example, 'open {"tagId":"258"}' splits into "open" and the options text.
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] parts = call.trim().split(" ", 2);
            if (!parts[0].isEmpty()) {
                // A call written without options gets "{}".
                call(module, parts[0], parts.length > 1 ? parts[1] : "{}",
                        data -> System.out.println(parts[0] + " callback: " + data));
            }
        }
    }
}
