// Starts the server stand-in and then the app as Android starts it: the manifest's launcher
// activity, on the Robolectric host. What the screen shows is printed whenever it changes. Typed
// lines: "tap TEXT", "type TEXT", "up" (action bar home), "home" (leave the app), "return"
// (come back), "push TEXT" (the match-ready push), "notice" or "notice ACTION" (tap the notice or
// its action); any other line goes to the phone from the relay stand-in, e.g. 101 1.
package com.io.crash.nineoutoften;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import host.Host;
import server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ServerStandIn standIn = new ServerStandIn(System.getProperty("standin.version"), System.getProperty("standin.ids").split(","));
        standIn.start("stubs/server.p12");
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception e) {
                return;
            }
        });
        input.setDaemon(true);
        input.start();

        Host host = new Host();
        host.start(StartActivity.class, null);
        // The first screen is shown once the version check has answered.
        host.waitFor(() -> StartActivity.hasCheckedVersion, 15000);
        String shown = "";
        while (true) {
            Intent handedOn = host.step();
            if (handedOn != null) System.out.println("opens " + handedOn.getData());
            String screen = "--- " + host.activity().getClass().getSimpleName() + " ---\n" + host.screen();
            if (!screen.equals(shown)) System.out.print(shown = screen);
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null || line.trim().isEmpty()) continue;
            try {
                if (line.startsWith("tap ")) {
                    if (!host.tap(line.substring(4))) System.out.println("nothing to tap shows: " + line.substring(4));
                } else if (line.startsWith("type ")) host.type(line.substring(5));
                else if (line.equals("up")) host.up();
                else if (line.equals("home")) host.background();
                else if (line.equals("return")) host.foreground();
                else if (line.startsWith("push ")) {
                    Bundle push = new Bundle();
                    push.putString("from", host.activity().getString(R.string.gcm_defaultSenderId));
                    push.putString("gcm.notification.body", line.substring(5));
                    push.putString("gcm.notification.sound", "matchready");
                    host.push(push);
                } else if (line.equals("notice") || line.startsWith("notice ")) {
                    if (!host.tapNotice(line.substring(6).trim())) System.out.println("no notice shows: " + line.substring(6).trim());
                } else standIn.sendLine(line);
            } catch (Exception e) {
                System.out.println("not done: " + e.getMessage());
            }
        }
    }
}
