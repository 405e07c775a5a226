/*
 * Runs one embedded H2 TCP server for the whole application and tracks which project folders are
 * configured to use it. startServer must run before addProject, because addProject hands the
 * stored host and port to each folder's server config. stopServer shuts the server down, clears
 * host and port, and removes every registered project, deleting its server config.
 */
package at.grid.themis.ontology.server;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.h2.tools.Server;

public class ThemisDatabaseServer {
    /**
     * Lazily created by getInstance; all callers share this one instance and its state.
     */
    static ThemisDatabaseServer instance;
    /**
     * Keyed by absolute project folder path, so adding the same folder twice replaces the earlier
     * entry.
     */
    HashMap<String, ThemisFolder> serverProjects = new HashMap<>();
    String port;
    String host;
    Server h2 = null;
    
    public static ThemisDatabaseServer getInstance(){
        if(instance == null) instance = new ThemisDatabaseServer();
        return instance;
    }
    
    /**
     * Returns null on success or an error key string; the host is only stored for project configs,
     * since the TCP server listens on the port with remote connections allowed.
     */
    public String startServer(String host, String port) throws SQLException{
        if(h2 != null) return "server-already-started";
        h2 = Server.createTcpServer("-tcpPort", port, "-tcpAllowOthers");
        this.port = port;
        this.host = host;
        
        h2.start();
                
        return null;
    }

    public String stopServer() throws SQLException {
        if(h2 == null) return "no-server-running";
        String error = null;
        h2.stop();

        h2.shutdown();
        int count = 0;
        // Polls every 500 ms for at most 50 rounds, so it waits about 25 seconds at most before
        // clearing its state anyway.
        while (h2.isRunning(true) && count < 50) {
            try {
                count++;
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
            }
        }

        h2 = null;
        host = null;
        port = null;
        
        // copy, since removeProject modifies the map
        for(ThemisFolder tf : new ArrayList<>(serverProjects.values())){
            removeProject(tf);
        }
        
        return error;
    }
    
    public void addProject(ThemisFolder tf){
        // Uses the current host and port, which are null unless startServer has run.
        tf.createServerConfig(host, port, tf.getProjectFolder().getAbsolutePath());
        serverProjects.put(tf.getProjectFolder().getAbsolutePath(), tf);
    }
    
    public void removeProject(ThemisFolder tf){
        tf.deleteServerConfig();
        serverProjects.remove(tf.getProjectFolder().getAbsolutePath());
    }
    
    public Collection<ThemisFolder> getServerProjects(){
        return serverProjects.values();
    }
    
    public boolean isRunning(){
        // Checks the live server state as well as whether a server object exists.
        return (h2 != null) && h2.isRunning(true);
    }
    
    public String getPort(){
        return port;
    }
}
