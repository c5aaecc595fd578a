// Stand-in for the Android device that hosts the app: starts the server stand-in, launches
// MainActivity under Robolectric with native graphics, runs the main looper in real time through the
// app's start, init and automatic first test, then prints the screen's texts and writes a PNG of it.
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.belmetro.android.MainActivity;
import net.belmetro.android.R;
import net.belmetro.android.model.SpeedResult;
import net.belmetro.android.view.ResultRowView;
import net.belmetro.android.view.TestResultView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        SpeedCheckServer.ensureRunning();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View resultPanel = activity.findViewById(R.id.result_panel);
        long deadline = System.currentTimeMillis() + 120000;
        while (resultPanel.getVisibility() != View.VISIBLE && System.currentTimeMillis() < deadline) {
            loop(20);
        }
        loop(500);

        System.out.println("Server: " + text(activity, R.id.server_text));
        System.out.println("User: " + text(activity, R.id.user_text));
        SpeedResult result = ((TestResultView) activity.findViewById(R.id.result_view)).result;
        if (result != null) {
            System.out.println("Result: ping " + result.getPing() + " ms, download " + result.getDownloadSpeed()
                    + " kbit/s, upload " + result.getUploadSpeed() + " kbit/s");
        }
        activity.findViewById(R.id.more_button).performClick();
        loop(200);
        for (int id : new int[]{R.id.more_ip, R.id.more_lan_ip, R.id.more_connection, R.id.more_time, R.id.more_data}) {
            System.out.println(text(activity, id));
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");

        activity.findViewById(R.id.tab_history).performClick();
        loop(200);
        ViewGroup history = (ViewGroup) activity.findViewById(R.id.history_list);
        for (int i = 0; i < history.getChildCount(); i++) {
            SpeedResult row = ((ResultRowView) history.getChildAt(i)).getSpeedResult();
            System.out.println("History: " + new java.util.Date(row.getStartSeconds() * 1000L) + " download "
                    + row.getDownloadSpeed() + " upload " + row.getUploadSpeed() + " ping " + row.getPing());
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper for the given real time. */
    static void loop(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Under Robolectric's paused looper, queued messages and delayed callbacks on the main
            // looper run only when it is idled here, unlike a device, where the looper runs on its
            // own; idling 10 ms of looper time after each 10 ms of sleep keeps the app's timers
            // roughly in step with the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
