package com.garmevel.ezpeaklive;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garmevel.ezpeaklive.sim.SimulatedCharger;
import com.garmevel.ezpeaklive.traxxasdb.ManagedObjectContext;
import com.garmevel.peaklink.PeakMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;


/**
 * The phone's part of starting the app, and no more: Bluetooth LE present and switched on, the
 * Bluetooth and location permissions granted, MainActivity launched in landscape, the app's own
 * timers left to run for a few seconds of the phone's clock; then it prints the texts the screen
 * shows and saves the screen as target/screens/home.png; then it pairs a simulated charger and saves
 * the charger's page (charger.png) and the Connect page (connect.png). Run it with `mvn -B -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppStart {

    /**
     * A new process on the phone, whose statics start anew: under Robolectric the app's classes outlive a test,
     * so the static database helper would keep an earlier test's files, and TransportConnection's static
     * last-send time (on the fake clock, which starts again for each test) would hold every send back.
     */
    public static void freshProcess() {
        if (ManagedObjectContext.databaseHelper != null) ManagedObjectContext.databaseHelper.close();
        ManagedObjectContext.databaseHelper = null;
        try {
            Field lastSend = Class.forName("com.garmevel.ezpeaklive.transport.TransportConnection").getDeclaredField("sLastSendTime");
            lastSend.setAccessible(true);
            lastSend.setDouble(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ActivityController<MainActivity> controller;

    public static MainActivity launch() {
        freshProcess();
        SimulatedCharger.preparePhone(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The activity made anew in the same process, as after a configuration change that it doesn't handle. */
    public static MainActivity recreate() {
        controller.recreate();
        return controller.get();
    }

    /** The app leaves the screen and its process ends: its pages stop, the link's timers stop with it. */
    public static void quit() {
        if (controller == null) return;
        controller.pause().stop();
        SimulatedCharger.run(200); // the ticks the pages posted before they stopped
        MainViewModel.i.link.close();
        controller.destroy();
        controller = null;
    }

    public static void printTexts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i), out);
        }
    }

    public static void saveScreen(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        printTexts(root, texts);
        System.out.println("== " + name + "\n" + texts);
    }

    @Test
    public void start() throws Exception {
        SimulatedCharger charger = new SimulatedCharger(PeakMessage.MODEL_REFERENCE.EZ_PEAK_LIVE_DUAL_CHARGER);
        charger.plugBattery(0, SimulatedCharger.Battery.idLipo(2, 5000));
        MainActivity activity = launch();
        SimulatedCharger.run(4000);
        saveScreen(activity, "home");

        activity.findViewById(R.id.fragment_connect_search_button).performClick();
        SimulatedCharger.runUntil(charger::isPeakLinkOpen, 20000);
        SimulatedCharger.run(6000);
        saveScreen(activity, "charger");

        // Menu, then Home while on Home: the app scrolls Home to its Connect page
        activity.findViewById(R.id.view_statusbar_menu_image_container).performClick();
        ListView menu = activity.findViewById(R.id.view_menu_listview);
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        SimulatedCharger.run(1000);
        saveScreen(activity, "connect");
        charger.close();
    }
}
