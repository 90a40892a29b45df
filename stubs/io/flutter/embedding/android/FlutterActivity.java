// Stand-in for Flutter's engine (io.flutter.embedding.android.FlutterActivity), which no registry
// here serves: an Activity that creates its engine, hands it to configureFlutterEngine when created
// and to cleanUpFlutterEngine when destroyed, and shows a plain View as the Flutter view.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    /** The id of the view that shows Flutter's content. */
    public static final int FLUTTER_VIEW_ID = View.generateViewId();

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        View flutterView = new View(this);
        flutterView.setId(FLUTTER_VIEW_ID);
        setContentView(flutterView);
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(flutterEngine);
        super.onDestroy();
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /**
     * The body is empty here, unlike Flutter's FlutterActivity, which registers the app's
     * generated plugins in this method.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }
}
