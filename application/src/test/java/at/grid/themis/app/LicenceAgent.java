package at.grid.themis.app;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.util.Date;

/**
 * Test-only java agent (-J-javaagent:licence-agent.jar[=clientID]): once the module has created the program's licence,
 * sets it to the full level as TestProjects.setLicence does (optionally with a client ID, e.g. 1097 for GRID-IT), and
 * sets it again whenever the program's own check puts it back. Prints "licence-agent: opened [..]" with the classes of
 * the open windows whenever they change. ApplicationStartIT.agentJar() builds the jar.
 */
public final class LicenceAgent {

    private LicenceAgent() {
    }

    public static void premain(String clientId, Instrumentation inst) {
        Thread t = new Thread(() -> {
            try {
                Class<?> appClass = null;
                String opened = "";
                while (true) {
                    Thread.sleep(300);
                    if (appClass == null) {
                        for (Class<?> c : inst.getAllLoadedClasses()) {
                            if (c.getName().equals("at.grid.themis.ontology.ThemisApplication")) {
                                appClass = c;
                            }
                        }
                        continue;
                    }
                    Field f = appClass.getDeclaredField("app");
                    f.setAccessible(true);
                    Object app = f.get(null);
                    Object lic = app == null ? null : appClass.getMethod("getLicenseOrNull").invoke(app);
                    if (lic == null) {
                        continue;
                    }
                    Object d = lic.getClass().getMethod("getLicenseDetails").invoke(lic);
                    if (!String.valueOf(d.getClass().getMethod("getLicenseLevel").invoke(d)).equals("FULL")) {
                        d.getClass().getMethod("clear").invoke(d);
                        d.getClass().getMethod("setProduct", String.class).invoke(d, "THEMIS Vollversion");
                        d.getClass().getMethod("setValidUntil", Date.class).invoke(d, new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
                        d.getClass().getMethod("setValid", boolean.class).invoke(d, true);
                        if (clientId != null && !clientId.isEmpty()) {
                            d.getClass().getMethod("setClientID", int.class).invoke(d, Integer.parseInt(clientId));
                        }
                        System.out.println("licence-agent: licence set");
                    }
                    Class<?> registry = appClass.getClassLoader().loadClass("org.openide.windows.TopComponent$Registry");
                    Object reg = appClass.getClassLoader().loadClass("org.openide.windows.TopComponent").getMethod("getRegistry").invoke(null);
                    String now = new java.util.TreeSet<>(((java.util.Set<?>) registry.getMethod("getOpened").invoke(reg)).stream()
                            .map(tc -> tc.getClass().getSimpleName()).toList()).toString();
                    if (!now.equals(opened)) {
                        System.out.println("licence-agent: opened " + now);
                        opened = now;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "licence-agent");
        t.setDaemon(true);
        t.start();
    }
}
