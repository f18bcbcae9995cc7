/*
 * Initializes the application, then installs a window insets listener on each activity's content
 * view as that activity is created. The listener pads the view by the larger of the system-bar and
 * display-cutout insets on each side. All other lifecycle callbacks are empty.
 */
package com.jalletor.megaphoto.app;

import setup.AppInitializer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppInitializer.init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle bundle) {
                ViewCompat.setOnApplyWindowInsetsListener(activity.findViewById(android.R.id.content), (v, windowInsets) -> {
                    // Insets.max works per side. For example, a bar top of 24 and a cutout top of
                    // 32 give a top padding of 32, which clears both.
                    Insets combinedInsets = Insets.max(
                            windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()),
                            windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout()));
                    v.setPadding(
                            combinedInsets.left,
                            combinedInsets.top,
                            combinedInsets.right,
                            combinedInsets.bottom);
                    // Returning CONSUMED stops these insets from being passed on to descendant
                    // views, so they don't add the padding a second time.
                    return WindowInsetsCompat.CONSUMED;
                });
            }
    
            @Override public void onActivityStarted(Activity activity) {
            }
    
            @Override public void onActivityResumed(Activity activity) {
            }
    
            @Override public void onActivityPaused(Activity activity) {
            }
    
            @Override public void onActivityStopped(Activity activity) {
            }
    
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }
    
            @Override public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
