package com.ixlebex.topchretienumcj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: the manifest's launcher activity, then prints
 * what its screen shows, each row of a list included, as scrolling would show it. With
 * -Dumcj.name=NAME it types the name, presses the button and prints the screen that opens, or the
 * same screen again when none opens. Run by "mvn -q test -Pstart" only, never in the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        syncClock();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = startActivity(launch);
        String name = System.getProperty("umcj.name");
        if (name != null && activity.findViewById(R.id.editText) != null) {
            ((EditText) activity.findViewById(R.id.editText)).setText(name);
            activity.findViewById(R.id.button).performClick();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                startActivity(next);
            } else {
                printScreen(activity);
            }
        }
    }

    private static Activity startActivity(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        runStartedServices();
        printScreen(activity);
        return activity;
    }

    private static void printScreen(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    /** Sets the framework's clock, which starts at 1970 under Robolectric, to this machine's time. */
    static void syncClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** Runs each service that the app started, as Android would, then the main looper's work. */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Service service = Robolectric.buildService(cls, intent).create().get();
            if (service instanceof FetchService) {
                ((FetchService) service).onHandleIntent(intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println((view instanceof EditText ? "[" + text + "]" : text));
            }
        }
        if (view instanceof RecyclerView) {
            RecyclerView.Adapter adapter = ((RecyclerView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder((RecyclerView) view, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                print(holder.itemView);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
