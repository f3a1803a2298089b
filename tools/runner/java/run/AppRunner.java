package run;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app for a person: the stand-in server, then MobiAudit as the launcher starts it, driven by typed steps
 * (the arguments, or stdin lines when there are none). AppSession holds the Robolectric session.
 */
public class AppRunner {

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("run.steps", String.join("\n", args));
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (System.getProperty("maven.repo.local") == null) {
            System.setProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository");
        }
        Result result = new JUnitCore().run(AppSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
