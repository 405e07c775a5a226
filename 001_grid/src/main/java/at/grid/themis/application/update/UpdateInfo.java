/*
 * Holds one parsed update description: version text, build numbers, installer hints, release notes
 * per build, urgent messages per build range, and the base URL the packages are fetched from.
 * fromXml reads these values from the children of a JDOM document's root and passes them to the
 * constructor. The getters only return the stored values.
 */
package at.grid.themis.application.update;

import at.grid.util.NumberRange;
import at.grid.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class UpdateInfo {

    private final String version;
    private final int build;
    private final int silentBuild;
    private final int fullInstall;
    private final String jre;
    private final String hint;
    private final String type;
    private final String datetime;
    /**
     * Release notes keyed by build; several notes for one build are joined by newlines.
     */
    private final Map<Integer, String> whatsnew;
    /**
     * Messages keyed by the NumberRange parsed from each urgent element's build attribute.
     */
    private final Map<NumberRange, String> urgent;
    private final String url;

    public UpdateInfo(
            String version,
            int build,
            int silentBuild,
            int fullInstall,
            String jre,
            String hint,
            String type,
            String datetime,
            Map<Integer, String> whatsnew,
            Map<NumberRange, String> urgent,
            String url) {
        this.version = version;
        this.build = build;
        this.silentBuild = silentBuild;
        this.fullInstall = fullInstall;
        this.jre = jre;
        this.hint = hint;
        this.type = type;
        this.datetime = datetime;
        this.whatsnew = whatsnew;
        this.urgent = urgent;
        this.url = url;
    }

    public static UpdateInfo fromXml(Document doc, String url) {
        Element root = doc.getRootElement();
        String version = root.getChildText("version");
        // A missing child gives null text (JDOM getChildText); the numeric children are parsed
        // with 0 passed as the fallback value.
        int build = Util.parseInt(root.getChildText("buildnr"), 0);
        int silentBuild = Util.parseInt(root.getChildText("silent"), 0);
        int fullInstall = Util.parseInt(root.getChildText("fullinstall"), 0);
        String jre = root.getChildText("jre");
        String hint = root.getChildText("hint");
        String type = root.getChildText("type");
        String datetime = root.getChildText("datetime");
        // whatsnew
        Map<Integer, String> whatsnew = new HashMap<>();
        // In JDOM 1, getChildren returns a raw List, hence the cast.
        for (Element element : (java.util.List<Element>) root.getChildren("whatsnew")) {
            // A note without a build attribute counts for the document's own build. Example: two
            // whatsnew elements with build 5 and texts A and B give the entry 5 -> "A\nB", in
            // document order.
            int buildNr = Util.parseInt(element.getAttributeValue("build", String.valueOf(build)), build);
            String wn = "";
            if (whatsnew.containsKey(buildNr)) {
                wn = whatsnew.get(buildNr) + "\n";
            }
            wn += element.getText();
            whatsnew.put(buildNr, wn);
        }
        // urgent
        Map<NumberRange, String> urgent = new HashMap<>();
        for (Element element : (java.util.List<Element>) root.getChildren("urgent")) {
            // A missing attribute passes an empty string to NumberRange. An element whose range
            // equals an earlier key replaces that key's message.
            String buildRange = element.getAttributeValue("build", "");
            NumberRange nr = new NumberRange(buildRange);
            urgent.put(nr, element.getText());
        }
        return new UpdateInfo(version, build, silentBuild, fullInstall, jre, hint, type, datetime, whatsnew, urgent, url);
    }

    public String getVersion() {
        return version;
    }

    public int getBuild() {
        return build;
    }

    public int getSilentBuild() {
        return silentBuild;
    }

    public int getFullInstall() {
        return fullInstall;
    }

    public String getJre() {
        return jre;
    }

    public String getHint() {
        return hint;
    }

    public String getType() {
        return type;
    }

    public String getDatetime() {
        return datetime;
    }

    /**
     * The maps are stored and returned without copying, so changes made through a getter affect
     * this object.
     */
    public Map<Integer, String> getWhatsnew() {
        return whatsnew;
    }

    public Map<NumberRange, String> getUrgent() {
        return urgent;
    }

    public String getUrl() {
        return url;
    }

}
