/*
 * Launches whichever activity the manifest marks as the launcher under Robolectric. It waits for
 * the licence check, then prints the action bar title, the tag of the fragment added last, and the
 * title and message of any dialog that is showing. It asserts nothing, so it fails only on an
 * exception, for example a launcher that is not MainActivity or an empty fragment list.
 */
package com.pelvivio.shirindavid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.FutureTask;

/** The start, not in the suite: runs the launcher activity past the licence check and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** The check runs on AsyncTask's serial executor: a task queued after it ends after it. */
    static void awaitLicenceCheck() throws Exception {
        FutureTask<Void> checked = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(checked);
        checked.get();
        // onPostExecute is posted to the main looper, and Robolectric's paused looper runs posted
        // work only when it is idled, as it is here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(type, intent).setup().get();
        awaitLicenceCheck();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Fragment on top: " + fragments.get(fragments.size() - 1).getTag());
        // alertTitle is the title view in AppCompat's alert layout, so a dialog built any other
        // way would give a null view here.
        if (activity.dialog != null && activity.dialog.isShowing()) {
            System.out.println("Dialog: " + ((TextView) activity.dialog.findViewById(R.id.alertTitle)).getText());
            System.out.println("Message: " + ((TextView) activity.dialog.findViewById(android.R.id.message)).getText());
        }
    }
}
