// Stand-in for Flutter's FlutterActivity: makes the engine and runs the app's plugin registrant.
package common;

import android.app.Activity;
import android.os.Bundle;

import engine.EngineExecutor;

import io.flutter.plugins.GeneratedPluginRegistrant;

public class BaseActivity extends Activity {
    public EngineExecutor engine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike in FlutterActivity, no Dart code runs in this engine.
        engine = new EngineExecutor(getApplicationContext());
        GeneratedPluginRegistrant.registerWith(engine);
    }

    @Override
    public void onDestroy() {
        if (engine != null) {
            engine.destroy();
            engine = null;
        }
        super.onDestroy();
    }
}
