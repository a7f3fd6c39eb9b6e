/*
 * Drives the app under Robolectric as a scripted session: run reads comma-separated steps from the
 * "steps" system property, hands each to perform, and after each one prints a plain-text snapshot
 * of the top activity through print. A step that throws a RuntimeException is logged with its
 * stack trace and remembered. Later steps still run, and the test fails at the end naming every
 * failed step. The snapshot walks the view tree for the toolbar, list rows, named texts, buttons,
 * seek bar, options menu and open dialogs. It also prints toasts and outside intents not yet
 * reported, then the AudioService state. contextMenu and describe(Dialog) are package-visible so
 * other tests, such as AllScreensTest, reuse them.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app under Robolectric, does the steps given in -Dsteps and prints what the screen
 * shows after each one. Started by the README's command:
 * <pre>mvn -B -q test -Dtest=AppRunner -Dsteps="row:0,row:1,wait:2,click:pause"</pre>
 * Steps, comma separated:
 * <ul>
 * <li>row:N - tap list row N (on the launcher this opens a screen)</li>
 * <li>click:ID - tap the view with that id name (in an open dialog first, then the screen)</li>
 * <li>menu:X - options-menu item by id name or title (submenu items too); menu:home is the up button</li>
 * <li>ctx:N[:Title] - long-press row N for its context menu, and pick the item with that title</li>
 * <li>dialog:positive|negative|neutral|Text - a button of the open dialog, or its list item / button by text</li>
 * <li>wait:S - let S seconds pass (playback goes on)</li>
 * <li>seek:S - drag the seek bar to S seconds</li>
 * <li>permit:grant|deny - answer the system's runtime-permission request</li>
 * <li>rotate, back</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostSupport.ServiceHost.class, HostSupport.ManagedDialogs.class})
public class AppRunner {

    // Number of toasts from the shadow application already printed; print starts from here, so
    // each toast appears only in the snapshot of the step that showed it.
    private int toastsSeen;
    // Same counter for HostSupport.outsideIntents. Both start at 0 because JUnit makes a fresh
    // instance for each test.
    private int outsideSeen;

    // Runs before run, so HostSupport.install always comes before HostSupport.launch.
    @Before
    public void setUp() {
        HostSupport.install();
    }

    @Test
    public void run() {
        // With no property the default "" splits into a single empty token, which the loop skips,
        // so only the "start" snapshot is printed.
        String steps = System.getProperty("steps", "");
        HostSupport.launch();
        print("start");
        List<String> failed = new ArrayList<>();
        // Steps are split on commas, so no argument can contain a comma, for example a dialog text
        // such as "Yes, delete".
        for (String step : steps.split(",")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            // Only RuntimeExceptions are caught; an Error such as AssertionError ends the whole
            // run at once.
            try {
                perform(step);
            } catch (RuntimeException e) {
                System.out.println("!! step " + step + " failed: " + e);
                e.printStackTrace(System.out);
                failed.add(step);
            }
            // The snapshot is printed even for a failed step, so the output shows the screen as
            // the failure left it.
            print(step);
        }
        if (!failed.isEmpty()) {
            // Thrown only after every step has run, so one bad step does not hide the output of
            // later ones.
            throw new AssertionError("steps that could not be done: " + failed);
        }
    }

    private void perform(String step) {
        // A limit of 3 keeps a title with colons whole: "ctx:2:Track info" gives ["ctx", "2",
        // "Track info"]. For other verbs anything after a second colon is ignored.
        String[] parts = step.split(":", 3);
        String verb = parts[0];
        String arg = parts.length > 1 ? parts[1] : "";
        // Read before the step runs, so a step that opens or closes a screen still acts on the
        // activity that was on top when it began.
        Activity activity = HostSupport.top();
        switch (verb) {
            case "row":
                // A non-numeric N throws NumberFormatException, which run records as a failed
                // step.
                HostSupport.tapRow(activity, Integer.parseInt(arg));
                break;
            case "click": {
                View view = findById(arg);
                if (view == null) {
                    throw new IllegalArgumentException("no visible view with id " + arg);
                }
                view.performClick();
                break;
            }
            case "menu":
                clickMenu(activity, arg);
                break;
            case "ctx":
                contextMenu(activity, Integer.parseInt(arg), parts.length > 2 ? parts[2] : null);
                break;
            case "dialog":
                answerDialog(arg);
                break;
            case "wait":
                // Seconds to milliseconds: "wait:2.5" advances 2500 ms; the long cast drops
                // fractions of a millisecond.
                HostSupport.advance((long) (Double.parseDouble(arg) * 1000));
                break;
            case "seek":
                // The seconds are turned into milliseconds and passed as seek-bar progress:
                // "seek:1.5" gives 1500, which seek caps at the bar's maximum.
                seek(activity, (int) (Double.parseDouble(arg) * 1000));
                break;
            case "rotate":
                HostSupport.rotate();
                break;
            case "permit":
                // Any argument other than exactly "grant" is treated as a denial.
                answerPermission(activity, arg.equals("grant"));
                break;
            case "back":
                activity.onBackPressed();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        // Reached only when the step did not throw; a failed step skips this settle.
        HostSupport.settle();
    }

    // ---- steps ----

    /** What the system's permission dialog does: grants or denies, then returns its result to the activity. */
    private static void answerPermission(Activity activity, boolean grant) {
        // The shadow's last request supplies the permission names that the answer must echo back.
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        Intent asked = null;
        // Keeps the last matching intent, so the newest permission request is the one answered.
        for (Intent intent : HostSupport.outsideIntents) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                asked = intent;
            }
        }
        // Both the shadow request and the recorded intent are needed: the first gives the names,
        // the second is the key for delivering the result.
        if (request == null || asked == null) {
            throw new IllegalStateException("no permission request is open");
        }
        if (grant) {
            // Granted at application level before the result arrives, so a permission check made
            // while handling the result already sees it granted.
            Shadows.shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // One result per requested name, all the same, so a multi-permission request is granted or
        // denied as a whole.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Returns the answer as the result of the recorded request intent, carrying the names and
        // results extras that the system dialog would send.
        Shadows.shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, answer);
    }

    // Resolves an id name in the app's package first, then among the platform's ids, so "button1"
    // finds android.R.id.button1; gives 0 when neither has it.
    private static int idOf(String name) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int id = res.getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        return id != 0 ? id : res.getIdentifier(name, "id", "android");
    }

    private static View findById(String name) {
        int id = idOf(name);
        // Open dialogs are searched before the screen, and views hidden by themselves or by any
        // parent are skipped, so a hidden view with the same id does not block a visible one.
        for (Dialog dialog : openDialogs()) {
            View v = dialog.getWindow().getDecorView().findViewById(id);
            if (v != null && shown(v)) {
                return v;
            }
        }
        View v = HostSupport.top().getWindow().getDecorView().findViewById(id);
        return v != null && shown(v) ? v : null;
    }

    // Depth-first search that returns the first Toolbar found, or null.
    private static Toolbar toolbar(View root) {
        if (root instanceof Toolbar) {
            return (Toolbar) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                Toolbar t = toolbar(g.getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static Menu optionsMenu(Activity activity) {
        Toolbar bar = toolbar(activity.getWindow().getDecorView());
        // The options menu is read from the toolbar, so on a screen without a Toolbar clickMenu
        // reports "no menu item" and print shows no menu line.
        return bar == null ? null : bar.getMenu();
    }

    private static void clickMenu(Activity activity, String what) {
        if (what.equals("home")) {
            // The up button is not an item of the toolbar's menu, so it is clicked through the
            // shadow activity by android.R.id.home.
            Shadows.shadowOf(activity).clickMenuItem(android.R.id.home);
            return;
        }
        Menu menu = optionsMenu(activity);
        Object[] found = menu == null ? null : findItem(menu, what);
        if (found == null) {
            throw new IllegalArgumentException("no menu item " + what);
        }
        Menu owner = (Menu) found[0];
        MenuItem item = (MenuItem) found[1];
        // Runs the item on the menu that holds it, which also reaches items inside submenus; other
        // Menu types fall back to performIdentifierAction on that owner.
        if (owner instanceof MenuBuilder) {
            ((MenuBuilder) owner).performItemAction(item, 0);
        } else {
            owner.performIdentifierAction(item.getItemId(), 0);
        }
    }

    /** {menu holding it, item} for an item matching an id name or title, searching submenus. */
    private static Object[] findItem(Menu menu, String what) {
        // idOf gives 0 for a plain title, so only the case-insensitive title match applies. The
        // search is depth-first, and an item is checked before its own submenu.
        int id = idOf(what);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if ((id != 0 && item.getItemId() == id) || what.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                return new Object[]{menu, item};
            }
            if (item.hasSubMenu()) {
                Object[] found = findItem(item.getSubMenu(), what);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void contextMenu(Activity activity, int row, String title) {
        View list = HostSupport.findList(activity.getWindow().getDecorView());
        View rowView = null;
        if (list instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) list;
            // Scrolling and laying out first makes a holder exist for an off-screen row; without
            // it findViewHolderForAdapterPosition returns null and the step fails with "no row".
            rv.scrollToPosition(row);
            HostSupport.layout(activity);
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(row);
            rowView = holder == null ? null : holder.itemView;
        } else if (list instanceof AbsListView) {
            AbsListView lv = (AbsListView) list;
            // AbsListView children are counted from the first visible position, so a row scrolled
            // out of view yields no child and the same failure.
            rowView = lv.getChildAt(row - lv.getFirstVisiblePosition());
        }
        if (rowView == null) {
            throw new IllegalArgumentException("no row " + row);
        }
        // After the long press has settled, the menu is answered through answerDialog, which picks
        // the item from the most recently shown open dialog.
        rowView.performLongClick();
        HostSupport.settle();
        if (title != null) {
            answerDialog(title);
        }
    }

    private static List<Dialog> openDialogs() {
        List<Dialog> open = new ArrayList<>();
        // The shadow keeps dialogs that were later dismissed, so only those still showing are
        // kept.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                open.add(d);
            }
        }
        return open;
    }

    private static void answerDialog(String answer) {
        List<Dialog> open = openDialogs();
        if (open.isEmpty()) {
            throw new IllegalStateException("no dialog is open");
        }
        // The last open dialog in shown order is taken as the one on top.
        View decor = open.get(open.size() - 1).getWindow().getDecorView();
        // button1, button2 and button3 are the platform ids of the positive, negative and neutral
        // buttons of an AlertDialog.
        int button = answer.equals("positive") ? android.R.id.button1
                : answer.equals("negative") ? android.R.id.button2
                : answer.equals("neutral") ? android.R.id.button3 : 0;
        // Any other answer is 0 here and is looked up as a list item, then as button text.
        if (button != 0) {
            View b = decor.findViewById(button);
            if (b == null || !shown(b)) {
                throw new IllegalArgumentException("the dialog has no " + answer + " button");
            }
            b.performClick();
            return;
        }
        // List items are compared by their String.valueOf form, so this matches adapters that hold
        // plain strings or objects whose toString is the shown text.
        AbsListView list = listIn(decor);
        if (list != null) {
            Adapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (answer.equalsIgnoreCase(String.valueOf(adapter.getItem(i)))) {
                    // The child view is looked up from the first visible position, so an item
                    // scrolled out of view is clicked with a null view.
                    list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, adapter.getItemId(i));
                    return;
                }
            }
        }
        // Last resort: the first visible Button, in breadth-first order, whose text matches
        // ignoring case.
        for (View v : views(decor)) {
            if (v instanceof Button && shown(v) && answer.equalsIgnoreCase(((Button) v).getText().toString())) {
                v.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("the dialog shows no " + answer);
    }

    // Takes the first visible seek bar in breadth-first order; print, by contrast, reports the
    // last one.
    private static void seek(Activity activity, int progress) {
        SeekBar bar = null;
        for (View v : views(activity.getWindow().getDecorView())) {
            if (v instanceof SeekBar && shown(v)) {
                bar = (SeekBar) v;
                break;
            }
        }
        if (bar == null) {
            throw new IllegalStateException("no seek bar on the screen");
        }
        // What a drag does: start tracking, progress changes from the user, stop tracking.
        try {
            // These private framework methods are called by reflection. A missing method ends the
            // step with IllegalStateException.
            Method start = SeekBar.class.getDeclaredMethod("onStartTrackingTouch");
            start.setAccessible(true);
            start.invoke(bar);
            Method set = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
            set.setAccessible(true);
            // fromUser is true, so the bar's listener sees a user change. Values above the maximum
            // are capped, but negative values are passed through unchanged.
            set.invoke(bar, Math.min(progress, bar.getMax()), true, false);
            Method stop = SeekBar.class.getDeclaredMethod("onStopTrackingTouch");
            stop.setAccessible(true);
            stop.invoke(bar);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- what the screen shows ----

    private void print(String step) {
        // Null once no activity is left, for example after back on the launcher.
        Activity activity = HostSupport.top();
        StringBuilder out = new StringBuilder();
        out.append("=== ").append(step).append(" ===\n");
        if (activity == null) {
            out.append("(no screen: the app has closed)\n");
            System.out.println(out);
            return;
        }
        View decor = activity.getWindow().getDecorView();
        Toolbar bar = toolbar(decor);
        // The toolbar's title wins over the activity's title when the toolbar has one.
        CharSequence title = bar != null && bar.getTitle() != null ? bar.getTitle() : activity.getTitle();
        out.append("screen  : ").append(activity.getClass().getSimpleName()).append(" \"").append(title).append("\"\n");

        View list = HostSupport.findList(decor);
        if (list != null) {
            out.append("rows    :\n");
            for (String row : rows(list)) {
                out.append("   ").append(row).append('\n');
            }
        }

        Map<String, String> texts = new LinkedHashMap<>();
        List<String> buttons = new ArrayList<>();
        SeekBar seekBar = null;
        // collect skips the list's subtree, which is printed by rows, and reports the toolbar only
        // by its described image buttons.
        collect(decor, list, bar, texts, buttons);
        // No break, so when several seek bars are visible the last one is reported.
        for (View v : views(decor)) {
            if (v instanceof SeekBar && shown(v)) {
                seekBar = (SeekBar) v;
            }
        }
        // Removed from the map so these three values are not printed again in the texts line.
        String playing = texts.remove("track_title");
        if (playing != null) {
            out.append("playing : ").append(playing).append('\n');
        }
        String current = texts.remove("time_current");
        String total = texts.remove("time_total");
        // The time line appears if any one of the three is present; a missing text prints as "-",
        // e.g. "time    : 0:01 / -".
        if (current != null || total != null || seekBar != null) {
            out.append("time    : ").append(current == null ? "-" : current).append(" / ")
                    .append(total == null ? "-" : total);
            if (seekBar != null) {
                out.append("   seekbar ").append(seekBar.getProgress()).append('/').append(seekBar.getMax())
                        .append(seekBar.isEnabled() ? "" : " (disabled)");
            }
            out.append('\n');
        }
        if (!texts.isEmpty()) {
            out.append("texts   : ").append(texts).append('\n');
        }
        out.append("buttons : ").append(String.join(" ", buttons)).append('\n');
        Menu menu = optionsMenu(activity);
        if (menu != null && menu.size() > 0) {
            out.append("menu    : ").append(describe(menu)).append('\n');
        }
        for (Dialog dialog : openDialogs()) {
            out.append("dialog  : ").append(describe(dialog)).append('\n');
        }
        List<Toast> toasts = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // The field is the loop counter, so it ends equal to the list size and the next snapshot
        // starts after these toasts.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            out.append("toast   : ").append(toastText(toasts.get(toastsSeen))).append('\n');
        }
        for (; outsideSeen < HostSupport.outsideIntents.size(); outsideSeen++) {
            out.append("system  : asked to start ").append(describe(HostSupport.outsideIntents.get(outsideSeen))).append('\n');
        }
        // Reports each default sound the app has set; types with no default URI are left out.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] typeNames = {"ringtone", "notification", "alarm"};
        for (int i = 0; i < types.length; i++) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]);
            if (sound != null) {
                out.append("sound   : ").append(typeNames[i]).append(" = ").append(sound).append('\n');
            }
        }
        out.append("service : ").append(serviceState()).append('\n');
        System.out.println(out);
    }

    // The service lookup is null when AudioService is not running, giving the short "not running"
    // line.
    private static String serviceState() {
        AudioService service = HostSupport.service(AudioService.class);
        if (service == null) {
            return "AudioService not running";
        }
        StringBuilder s = new StringBuilder("AudioService ").append(service.getState());
        AudioItem item = service.getCurrentItem();
        Playlist playlist = service.getPlaylist();
        if (playlist != null) {
            s.append("  track ").append(playlist.getCurrentIndex()).append('/').append(playlist.size());
        }
        if (item != null) {
            s.append(" \"").append(item.title).append('"');
        }
        s.append("  at ").append(service.getPosition()).append(" of ").append(service.getDuration()).append(" ms");
        s.append("  shuffle=").append(service.getShuffleMode()).append(" repeat=").append(service.getRepeatMode());
        return s.toString();
    }

    // RecyclerView rows without a holder and list rows without a child view are built fresh from
    // the adapter, so off-screen rows are listed as well.
    private static List<String> rows(View list) {
        List<String> rows = new ArrayList<>();
        if (list instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) list;
            RecyclerView.Adapter adapter = rv.getAdapter();
            int count = adapter == null ? 0 : adapter.getItemCount();
            for (int i = 0; i < count; i++) {
                RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(i);
                View row = holder != null ? holder.itemView : offscreenRow(rv, adapter, i);
                rows.add(row(i, row));
            }
        } else if (list instanceof AbsListView) {
            AbsListView lv = (AbsListView) list;
            Adapter adapter = lv.getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            for (int i = 0; i < count; i++) {
                View row = lv.getChildAt(i - lv.getFirstVisiblePosition());
                rows.add(row(i, row != null ? row : adapter.getView(i, null, lv)));
            }
        }
        if (rows.isEmpty()) {
            rows.add("(empty)");
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static View offscreenRow(RecyclerView rv, RecyclerView.Adapter adapter, int i) {
        // The holder is created and bound but never attached, so it shows what the adapter would
        // draw at position i.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    private static String row(int i, View row) {
        // The row's texts are kept in breadth-first order and joined with " | ".
        List<String> parts = new ArrayList<>();
        // The current row shows itself by being activated, a background colour or a visible
        // indicator view. (Selection is only the keyboard focus, which a touch screen does not show.)
        boolean marked = row.isActivated()
                || (row.getBackground() instanceof ColorDrawable
                        && Color.alpha(((ColorDrawable) row.getBackground()).getColor()) > 0);
        // views includes the row itself, so a row that is a TextView contributes its own text.
        for (View v : views(row)) {
            if (v instanceof TextView && shown(v, row) && ((TextView) v).getText().length() > 0) {
                parts.add(((TextView) v).getText().toString());
            }
            // Only positive ids are looked up; View.NO_ID is -1.
            String name = v.getId() > 0 ? idName(v.getId()) : null;
            // Descendants mark the row when activated or when their id name contains "indicator";
            // the row's own state was already checked above.
            if (v != row && shown(v, row) && (v.isActivated() || (name != null && name.contains("indicator")))) {
                marked = true;
            }
        }
        // A marked row 1 with texts "a" and "b" prints as "> 1  a | b"; unmarked rows start with
        // two spaces.
        return (marked ? "> " : "  ") + i + "  " + String.join(" | ", parts);
    }

    // Visibility is checked per view here: a GONE or INVISIBLE view and its whole subtree are
    // skipped.
    private static void collect(View v, View list, View toolbar, Map<String, String> texts, List<String> buttons) {
        if (v.getVisibility() != View.VISIBLE || v == list) {
            return;
        }
        if (v == toolbar) {
            for (View t : views(toolbar)) {
                // Only toolbar image buttons that carry a content description are listed, shown in
                // brackets.
                if (t instanceof ImageButton && shown(t, toolbar) && t.getContentDescription() != null) {
                    buttons.add("[" + t.getContentDescription() + "]");
                }
            }
            return;
        }
        String name = v.getId() > 0 ? idName(v.getId()) : null;
        if (v instanceof Button || v instanceof ImageButton || (v instanceof ImageView && v.isClickable())) {
            // A button is named by its id name, else by its quoted text, else "?".
            buttons.add(name != null ? name : v instanceof TextView ? "\"" + ((TextView) v).getText() + "\"" : "?");
        } else if (v instanceof TextView && name != null) {
            // Only TextViews with an id name are recorded. A later view with the same id name
            // overwrites the earlier value, though the key keeps its first position.
            texts.put(name, ((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), list, toolbar, texts, buttons);
            }
        }
    }

    // Hidden items are skipped. "*" marks a checked item, "(off)" a disabled one, and submenus
    // nest in braces: "share, more{a*, b(off)}".
    private static String describe(Menu menu) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            String name = idName(item.getItemId());
            String s = (name != null ? name : String.valueOf(item.getTitle())) + (item.isChecked() ? "*" : "")
                    + (item.isEnabled() ? "" : "(off)");
            if (item.hasSubMenu()) {
                s += "{" + describe(item.getSubMenu()) + "}";
            }
            items.add(s);
        }
        return String.join(", ", items);
    }

    // Joins, with " | ", the visible non-button texts with line breaks turned into spaces, the
    // list items, and the three standard buttons. AllScreensTest matches text against this joined
    // form.
    static String describe(Dialog dialog) {
        View decor = dialog.getWindow().getDecorView();
        List<String> parts = new ArrayList<>();
        for (View v : views(decor)) {
            if (v instanceof TextView && !(v instanceof Button) && shown(v) && ((TextView) v).getText().length() > 0) {
                parts.add(((TextView) v).getText().toString().replace('\n', ' '));
            }
        }
        AbsListView list = listIn(decor);
        if (list != null && list.getAdapter() != null) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                items.add(String.valueOf(list.getAdapter().getItem(i)));
            }
            parts.add("items: " + String.join(", ", items));
        }
        String[] names = {"positive", "negative", "neutral"};
        int[] ids = {android.R.id.button1, android.R.id.button2, android.R.id.button3};
        List<String> buttons = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            View b = decor.findViewById(ids[i]);
            if (b instanceof Button && shown(b)) {
                buttons.add(names[i] + "=" + ((Button) b).getText());
            }
        }
        if (!buttons.isEmpty()) {
            parts.add("buttons: " + String.join(", ", buttons));
        }
        return dialog.getClass().getSimpleName() + " " + String.join(" | ", parts);
    }

    private static String describe(Intent intent) {
        // A chooser is described by the intent it wraps, so a share shows its action, type and
        // text.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_INTENT) != null) {
            return "a chooser for " + describe((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
        }
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getType() != null) {
            s.append(' ').append(intent.getType());
        }
        if (intent.getData() != null) {
            s.append(' ').append(intent.getData());
        }
        if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            s.append(" \"").append(intent.getStringExtra(Intent.EXTRA_TEXT)).append('"');
        }
        return s.toString();
    }

    // The toast's text is read by reflection from the shadow's "text" field; "?" is printed when
    // that field cannot be read.
    private static String toastText(Toast toast) {
        try {
            Object shadow = Shadow.extract(toast);
            Field text = shadow.getClass().getDeclaredField("text");
            text.setAccessible(true);
            return String.valueOf(text.get(shadow));
        } catch (ReflectiveOperationException e) {
            return "?";
        }
    }

    // ---- view walking ----

    private static String idName(int id) {
        // Returns null for ids with no resource entry, so callers fall back to text or "?".
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static AbsListView listIn(View root) {
        for (View v : views(root)) {
            if (v instanceof AbsListView && shown(v)) {
                return (AbsListView) v;
            }
        }
        return null;
    }

    // Breadth-first: children are appended to the list while it is being scanned, so the loop ends
    // after the last leaf.
    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) all.get(i);
                for (int j = 0; j < g.getChildCount(); j++) {
                    all.add(g.getChildAt(j));
                }
            }
        }
        return all;
    }

    private static boolean shown(View v) {
        return shown(v, null);
    }

    /** Visible itself and in every parent up to (and including) top, or to the root. */
    private static boolean shown(View v, View top) {
        // Climbs while the parent is a View. The climb stops at the window root or at a view with
        // no parent, as in an unattached off-screen row. top is tested for visibility itself
        // before the walk stops there.
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.getVisibility() != View.VISIBLE) {
                return false;
            }
            if (p == top) {
                return true;
            }
        }
        return true;
    }
}
