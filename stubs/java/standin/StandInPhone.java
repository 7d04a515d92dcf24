package standin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (stubs/phone): boots the app on the stand-in phone and runs the adb-style
 * commands given in the system property phone.commands, one a line, printing what each prints and
 * what the app logs meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StandInPhone {

    @Test
    public void run() {
        Phone.boot();
        System.out.println("aptxals started on the stand-in phone");
        ShadowLog.stream = System.out;
        for (String command : System.getProperty("phone.commands", "").split("\n")) {
            if (command.isBlank()) continue;
            System.out.println("$ " + command);
            System.out.print(Phone.run(command));
        }
        ShadowLog.stream = null;
    }
}
