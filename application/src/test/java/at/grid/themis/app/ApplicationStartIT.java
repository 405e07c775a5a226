package at.grid.themis.app;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the packaged launcher as a user does (needs a display: the build runs under xvfb-run)
 * and reads the windows it shows from the X server.
 */
class ApplicationStartIT {

    @TempDir
    Path dir;

    private final List<Process> started = new ArrayList<>();

    private Process launch(String name, String... more) throws Exception {
        File launcher = new File("target/themis/bin/themis").getAbsoluteFile();
        List<String> cmd = new ArrayList<>(List.of(launcher.getPath(),
                "--userdir", dir.resolve(name + "-user").toString(),
                "--cachedir", dir.resolve(name + "-cache").toString(), "--nosplash",
                "-J-Duser.home=" + dir.resolve("home"),
                "-J-Djavafx.cachedir=" + dir.resolve(name + "-cache/fx")));
        cmd.addAll(List.of(more));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.environment().put("HOME", dir.resolve("home").toString());
        pb.directory(dir.toFile());
        pb.redirectErrorStream(true).redirectOutput(dir.resolve(name + ".out").toFile());
        Process p = pb.start();
        started.add(p);
        return p;
    }

    private static String windows() throws Exception {
        Process x = new ProcessBuilder("xwininfo", "-root", "-tree").redirectErrorStream(true).start();
        String out = new String(x.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        x.waitFor();
        return out;
    }

    private static String waitForWindows(int seconds, String... titles) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        String w = "";
        while (System.currentTimeMillis() < end) {
            w = windows();
            String all = w;
            if (java.util.Arrays.stream(titles).allMatch(all::contains)) {
                return w;
            }
            Thread.sleep(1000);
        }
        return w;
    }

    private static void x(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "xdotool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        new ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor(20, TimeUnit.SECONDS);
    }

    /** Screen position of a window, from xwininfo's "WxH+X+Y" of the line with its title. */
    private static int[] position(String tree, String title) {
        String line = tree.lines().filter(l -> l.contains(title)).findFirst().orElseThrow();
        String[] geo = line.substring(line.lastIndexOf(')') + 1).trim().split("\\s+")[0].split("[x+]");
        return new int[]{Integer.parseInt(geo[2]), Integer.parseInt(geo[3]),
            Integer.parseInt(geo[0]), Integer.parseInt(geo[1])};
    }

    /** Clicks once the screen has settled and something is drawn around the point. */
    private static void click(int x, int y) throws Exception {
        settle(x, y);
        x("mousemove", "" + x, "" + y, "click", "1");
        Thread.sleep(1000);
    }

    /**
     * Waits (slow machines take long to draw) until three shots 0.7 s apart of the screen around x, y differ in few
     * pixels (a caret's blink; the memory meter in the toolbar lies outside) and the point's surroundings show more
     * than one colour.
     */
    private static void settle(int x, int y) throws Exception {
        java.awt.Robot robot = new java.awt.Robot();
        java.awt.Dimension size = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        java.awt.Rectangle area = new java.awt.Rectangle(Math.max(0, x - 100), Math.max(0, y - 100), 200, 200)
                .intersection(new java.awt.Rectangle(size));
        java.awt.image.BufferedImage last = null;
        int stable = 0;
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(700);
            java.awt.image.BufferedImage now = robot.createScreenCapture(area);
            java.util.Set<Integer> colours = new java.util.HashSet<>();
            int changed = 0;
            for (int i = 0; i < now.getWidth(); i++) {
                for (int j = 0; j < now.getHeight(); j++) {
                    if (Math.abs(area.x + i - x) < 40 && Math.abs(area.y + j - y) < 15) {
                        colours.add(now.getRGB(i, j));
                    }
                    changed += last != null && last.getRGB(i, j) != now.getRGB(i, j) ? 1 : 0;
                }
            }
            stable = last != null && changed < 100 && colours.size() > 1 ? stable + 1 : 0;
            if (stable == 2) {
                return;
            }
            last = now;
        }
    }

    private static long count(String text, String part) {
        return text.lines().filter(l -> l.contains(part)).count();
    }

    /** The test-only LicenceAgent as a java agent jar (for -J-javaagent:). */
    private Path agentJar() throws Exception {
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().putValue("Premain-Class", LicenceAgent.class.getName());
        String name = LicenceAgent.class.getName().replace('.', '/') + ".class";
        Path jar = dir.resolve("licence-agent.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), m);
                InputStream in = LicenceAgent.class.getResourceAsStream("/" + name)) {
            out.putNextEntry(new JarEntry(name));
            in.transferTo(out);
        }
        return jar;
    }

    @AfterEach
    void stop() throws Exception {
        for (Process p : started) {
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly().waitFor(20, TimeUnit.SECONDS);
        }
    }

    @Test
    void firstStartShowsMainWindowWithWelcomeWizardAndASecondStartIsRefused() throws Exception {
        Process first = launch("first");
        String w = waitForWindows(240, "\"Willkommen bei THEMIS\"", "\"THEMIS 6.3.5-2219");
        assertTrue(w.contains("\"THEMIS 6.3.5-2219"), "main window with the program's title:\n" + w);
        assertTrue(w.contains("\"Willkommen bei THEMIS\""), "first-start wizard of the welcome window:\n" + w);

        Process second = launch("second");
        boolean exited = second.waitFor(5, TimeUnit.SECONDS);
        String after = waitForWindows(120, "\"Meldung\"");
        assertTrue(!exited && (after.contains("\"Meldung\"") || after.contains("\"Message\"")),
                "second start shows the refusal:\n" + after);
        assertEquals(1, count(after, "\"THEMIS 6.3.5-2219"), "no second main window:\n" + after);
        second.descendants().forEach(ProcessHandle::destroyForcibly);
        second.destroyForcibly().waitFor(20, TimeUnit.SECONDS);

        // cancel the wizard, then File > Exit and confirm the program's own question
        int[] wizard = position(w, "\"Willkommen bei THEMIS\"");
        click(wizard[0] + 90, wizard[1] + wizard[3] - 25);
        int[] main = position(w, "\"THEMIS 6.3.5-2219");
        click(main[0] + 12, main[1] + 8);
        click(main[0] + 17, main[1] + 133);
        String ask = waitForWindows(60, "\"THEMIS beenden\"");
        assertTrue(ask.contains("\"THEMIS beenden\""), "closing asks first:\n" + ask);
        x("key", "Return");
        assertTrue(first.waitFor(90, TimeUnit.SECONDS), "program ends after the confirmation");
        assertEquals(0, first.exitValue());
        try (java.nio.channels.FileChannel ch = java.nio.channels.FileChannel.open(dir.resolve("home/.themis.lock"),
                java.nio.file.StandardOpenOption.WRITE)) {
            assertTrue(ch.tryLock() != null, "instance lock released");
        }
    }

    @Test
    void projectCreatedThroughTheWelcomeWindowsWizardOpensWithItsWindows() throws Exception {
        launch("lic", "-J-javaagent:" + agentJar());
        String w = waitForWindows(240, "\"Willkommen bei THEMIS\"", "\"THEMIS 6.3.5-2219 (Professional)");
        int[] wizard = position(w, "\"Willkommen bei THEMIS\"");
        click(wizard[0] + 90, wizard[1] + wizard[3] - 25);
        // the main window at a fixed place and size (the welcome window's buttons need the width)
        x("search", "--name", "THEMIS 6.3.5-2219", "windowmove", "%1", "0", "0", "windowsize", "%1", "1440", "900");

        // "Stamm Ordner auswählen": the native chooser gets the folder typed into its location field
        Path root = Files.createDirectories(dir.resolve("projects"));
        click(70, 652);
        int[] ch = position(waitForWindows(120, "\"Stammordner wählen\""), "\"Stammordner wählen\"");
        // the chooser's "Open" button, bottom right
        int[] open = {ch[0] + ch[2] - 50, ch[1] + ch[3] - 25};
        settle(open[0], open[1]);
        x("search", "--name", "Stammordner wählen", "windowfocus", "--sync", "%1", "key", "ctrl+l", "type", root + "/");
        settle(open[0], open[1]);
        x("key", "Return");
        settle(open[0], open[1]);
        x("key", "Return");

        // "Projekt erstellen": the bundled template, file name p1, "Erstellen"
        click(355, 689);
        int[] c = position(waitForWindows(120, "\"Neues Projekt erstellen\""), "\"Neues Projekt erstellen\"");
        settle(c[0] + 654, c[1] + 512);
        c = position(windows(), "\"Neues Projekt erstellen\"");
        click(c[0] + 443, c[1] + 116);
        click(c[0] + 418, c[1] + 170);
        click(c[0] + 457, c[1] + 262);
        settle(c[0] + 457, c[1] + 262);
        x("type", "p1");
        click(c[0] + 654, c[1] + 512);
        String after = waitForWindows(300, "Projekt 'p1'");
        assertTrue(after.contains("Projekt 'p1'"), "project p1 open:\n" + after);
        String out = "";
        for (int i = 0; i < 180 && !out.contains("PlanTopComponent]"); i++) {
            Thread.sleep(1000);
            out = Files.readString(dir.resolve("lic.out"));
        }
        assertTrue(out.contains("opened [EventTopComponent, FilterNewTopComponent, ObservationListTopComponent, "
                + "PhotoViewerTopComponent, PlanTopComponent]"), "plan, event, photo and observation windows:\n" + out);
    }
}
