/*
 * Drives one launch of the app's launcher activity under Robolectric as a single JUnit test. It
 * clears old PNGs, starts the server, builds the activity, then takes steps from the run.steps
 * property, split on newlines, or from stdin lines when that property is absent. Each step is
 * split by run into a verb and an argument and acted on against the top window. It then settles so
 * the main looper and background work can post their results. After the launch and after each
 * non-blank step, show handles a started intent, prints the visible texts and writes the next
 * numbered PNG.
 */
package run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;

/** The session AppRunner runs: one launch of the app, one screen print and PNG per step. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt first breaks the stand-in server's JDK TLS
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSession {

    /**
     * Set once in session and read by every helper, so no step can run before the activity is
     * built.
     */
    private Activity activity;
    /**
     * show uses this value and then increments it, so the start screen is 00.png and the first
     * step is 01.png.
     */
    private int shot;

    @Test
    public void session() throws Exception {
        // listFiles returns null when the directory does not exist yet, which is why an empty
        // array is used instead.
        File[] shots = new File("target/screens").listFiles((d, n) -> n.endsWith(".png"));
        for (File old : shots == null ? new File[0] : shots) {
            old.delete();
        }
        // On a device the manifest's FirebaseInitProvider does this; Robolectric creates no providers.
        com.google.firebase.FirebaseApp.initializeApp(org.robolectric.RuntimeEnvironment.getApplication());
        // Started before the activity is built, so the server is already running during setup and
        // the first settle.
        System.out.println("stand-in server: " + server.StandInServer.startForApp());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.NEWmobiAudit", launcherActivity());
        // setup() runs create, start and resume and makes the window visible, so views are laid
        // out before the first show.
        activity = Robolectric.buildActivity(Class.forName(launcherActivity()).asSubclass(Activity.class), launcher)
                .setup().get();
        settle(2000);
        show("start");
        String given = System.getProperty("run.steps");
        // Argument steps win; otherwise stdin is read lazily, one line per step, so the loop
        // blocks on input and ends at end of input.
        Iterator<String> steps = given != null ? Arrays.asList(given.split("\n")).iterator()
                : new BufferedReader(new InputStreamReader(System.in)).lines().iterator();
        while (steps.hasNext()) {
            String step = steps.next().trim();
            if (step.isEmpty()) {
                continue;
            }
            // A failing step is only printed; show still runs, so the screen after the failure is
            // captured.
            try {
                run(step);
            } catch (Exception e) {
                System.out.println("step failed: " + e);
            }
            show(step);
        }
    }

    /** The activity the manifest declares for the launcher intent, as Android resolves it. */
    private static String launcherActivity() {
        android.content.pm.PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.NEWmobiAudit");
        // The first match is taken; an empty result makes get(0) throw IndexOutOfBoundsException.
        return pm.queryIntentActivities(main, 0).get(0).activityInfo.name;
    }

    private void run(String step) throws Exception {
        // Only the first colon splits, so click:Save gives verb click and arg Save, type:name=a:b
        // keeps a:b in arg, and a step with no colon becomes a verb with an empty arg.
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        View root = top();
        if (verb.equals("type")) {
            // Without '=' indexOf returns -1 and substring throws, which session reports as a
            // failed step.
            String name = arg.substring(0, arg.indexOf('='));
            ((TextView) root.findViewById(id(name))).setText(arg.substring(arg.indexOf('=') + 1));
        } else if (verb.equals("click")) {
            View view = byName(root, arg);
            // Climbs from, say, a label to its clickable row; it stops at the root, whose parent
            // is not a View.
            while (view != null && !view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            if (view == null || !view.performClick()) {
                throw new IllegalArgumentException("nothing to click: " + arg);
            }
        } else if (verb.equals("menu")) {
            shadowOf(activity).clickMenuItem(id(arg));
        } else if (verb.equals("row")) {
            AbsListView list = firstList(root);
            int n = Integer.parseInt(arg);
            // getChildAt counts visible children only, so row:5 with first visible position 3
            // clicks child 2; an off-screen row gets a null view.
            list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
        } else if (verb.equals("back")) {
            // A showing dialog takes back first; only without one does the activity get it.
            Dialog dialog = dialog();
            if (dialog != null) {
                dialog.onBackPressed();
            } else {
                activity.onBackPressed();
            }
        } else if (!verb.equals("wait")) {
            throw new IllegalArgumentException("steps: type:<id>=<text> click:<id|text> menu:<id> row:<n> back wait");
        }
        // wait only settles, for 8000 ms; each other verb settles 1500 ms after acting.
        settle(verb.equals("wait") ? 8000 : 1500);
    }

    /** Lets the main looper run, background tasks post their results, for up to ms. */
    private void settle(long ms) throws Exception {
        // Bounded by time, not by idleness: idle runs what is queued, and the sleep lets
        // background threads post more, so a call always lasts about ms.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private int id(String name) {
        // getIdentifier returns 0 for an unknown name, which becomes an error here instead of a
        // null view later.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no view id " + name);
        }
        return id;
    }

    private Dialog dialog() {
        // Only the most recently created dialog is considered; if it is no longer showing, callers
        // fall back to the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View top() {
        // A dialog's views sit in their own window, not in the activity's hierarchy, so steps must
        // search there while it shows.
        return dialog() != null ? dialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private View byName(View root, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = id == 0 ? null : root.findViewById(id);
        // The id is tried first; failing that, the first visible TextView whose trimmed text
        // matches ignoring case, so click:ok finds a button labelled OK.
        return view != null ? view : byText(root, name);
    }

    private static View byText(View view, String text) {
        // Hidden or gone subtrees are skipped whole, so text inside them never matches.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static AbsListView firstList(View view) {
        // Depth-first, the first visible list in child order wins; a hidden list's children are
        // still searched.
        if (view instanceof AbsListView && view.getVisibility() == View.VISIBLE) {
            return (AbsListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AbsListView found = firstList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Prints the screen's visible texts and saves it as target/screens/NN.png. */
    private void show(String step) throws Exception {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so each started activity is reported once.
        if (started != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
            // the person taps Allow on the system's permission dialog
            org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so
            // every permission is reported as granted.
            int[] granted = new int[request.requestedPermissions.length];
            System.out.println("permissions allowed: " + Arrays.toString(request.requestedPermissions));
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            // A long settle lets work that follows the grant finish before the screen is captured.
            settle(8000);
        } else if (started != null) {
            System.out.println("started activity: " + started.getComponent() + " " + started.getExtras());
        }
        StringBuilder out = new StringBuilder();
        View decor = activity.getWindow().getDecorView();
        texts(decor, out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append(" [dialog]\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        // At least 1x1, because createBitmap rejects zero sizes, as for a window not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            // The activity is dimmed with half-transparent black, then the dialog is drawn centred
            // over it.
            canvas.drawColor(0x80000000);
            canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // %02d pads to two digits, so names sort in step order up to 99.png.
        File png = new File(dir, String.format("%02d.png", shot++));
        try (FileOutputStream file = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("== " + step + " → " + png + "\n" + out);
    }
}
