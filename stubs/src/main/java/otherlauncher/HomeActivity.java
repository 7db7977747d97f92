package otherlauncher;

import android.app.Activity;

/**
 * Stand-in for another home application's HOME activity: what the launcher's backup import looks
 * for among the installed home applications. It shows nothing.
 */
public class HomeActivity extends Activity {
}
