package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.tortafen.fleetmsinstaller.MainActivity;
import com.tortafen.fleetmsinstaller.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The start: does the phone's part and no more. It launches MainActivity under Robolectric with the
 * "url" extra from -Durl (none when it is empty), prints the toast, the permissions asked for and
 * whether the update button shows, taps it when it shows, lets the download stand-in run, and prints
 * each text of main_tv, the app's log lines and the install intent that the app starts.
 * Run by exec:exec (see README.md) through JUnitCore, since Robolectric runs as a JUnit runner.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        String url = System.getProperty("url", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (!url.isEmpty()) {
            intent.putExtra("url", url);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowActivity phone = shadowOf(activity);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest asked = phone.getLastRequestedPermission();
        System.out.println("permissions asked: "
                + (asked == null ? "none" : Arrays.toString(asked.requestedPermissions)));
        View button = activity.findViewById(R.id.main_btn);
        boolean shown = button.getVisibility() == View.VISIBLE;
        System.out.println("update button: " + (shown ? "shown" : "hidden"));
        if (shown) {
            System.out.println("tap update button");
            while (phone.getNextStartedActivity() != null) {
                // the permission request is started as an activity; the install is looked for below
            }
            TextView text = activity.findViewById(R.id.main_tv);
            text.addTextChangedListener(new TextWatcher() {
                private String last = "";

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                public void afterTextChanged(Editable shown) {
                    if (!last.contentEquals(shown)) {
                        last = shown.toString();
                        System.out.println("main_tv: " + last);
                    }
                }
            });
            button.performClick();
            Intent started = null;
            for (long end = System.currentTimeMillis() + 120_000;
                    started == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
                started = phone.getNextStartedActivity();
            }
            System.out.println(started == null ? "no install intent started"
                    : "install intent: action=" + started.getAction() + " data=" + started.getData()
                            + " type=" + started.getType() + " flags=0x" + Integer.toHexString(started.getFlags()));
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            System.out.println("log " + item.tag + ": " + item.msg);
        }
    }
}
