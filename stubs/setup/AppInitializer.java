// Stand-in for the start-up of the outside services (ads, analytics, crash reports); they need no set-up here.
package setup;

import android.content.Context;
import android.util.Log;

public class AppInitializer {

	public static void init(Context context) {
		Log.i("AppInitializer", "services ready for " + context.getPackageName());
	}
}
