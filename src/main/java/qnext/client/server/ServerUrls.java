package qnext.client.server;

import java.util.ArrayList;
import java.util.Hashtable;

import qnext.client.AppProperties;
import qnext.client.internal.QNextServerLayer;

/**
 * This class encapsulates the web server URLs which are used by the local client - loaded
 * from the server upon login.  Entries in the application properties with the same key
 * name override the URLs provided by the server.
 */

   public final class ServerUrls  {
    //name of default keyword in .ini file
    private static final String DEFAULT_VALUE = "default";

    //owning controller
    private QnextServer server = null;

    //URL map
    private Hashtable urls = new Hashtable();

    /**
     * Constructor
     * @param server Owning controller
    */
    public ServerUrls(QnextServer server) {
        this.server = server;
    }

    /**
     * Return an entry from the URL table, with no fallback
     * @param setting Setting
     * @return String
    */
    public String getUrl(String setting) {
             return (String)urls.get(setting);
    }

    /**
     * Return an entry from the URL table, with fallback if not present
     * @param setting Setting
     * @return String
     */
    public String getUrlOrFallback(String setting) {
        String value = (String)urls.get(setting);
        if (value == null) {
            value = (String)urls.get("URLUK");
        }
        if (value == null) {
            value = "http://www.vendor.example/";
        }
        return value;
    }

    /**
     * Stores a URL over-ride from the properties file for a specified setting, if one is set
     * @param key Key
     */
    private void loadDefault(String key) {
        String value = AppProperties.getProperty(key, DEFAULT_VALUE);
        if (!value.equalsIgnoreCase(DEFAULT_VALUE)) {
            urls.put(key, value);
        }
    }

      /**
     * Retrieves the URL fields from the server
     */
    public boolean fetchUrls() {
        //call the server
        QNextServerLayer.ServerResponse response = server.serverLayer.urlList();

        //encode error
        if (response.getErrorCode() != 1) {
            return false;
        }

        //get the URL list
        ArrayList serverData = (ArrayList)response.getServerData();
        if (server.hasDebugToken("url")) System.out.println("Server URL settings");
        for (int i = 0; i < serverData.size(); i++) {
            String setting = (String)serverData.get(i);
            int equals = setting.indexOf("=");
            if (equals < 0) {
                return false;
            }
            String setName = setting.substring(0, equals);
            String setValue = setting.substring(equals + 1).trim();
            if (server.hasDebugToken("url")) System.out.println("\t" + setName + " = " + setValue);
            urls.put(setName, setValue);
        }
        if (server.hasDebugToken("url")) System.out.println("");

        //apply local overrides from the properties file.  These URLs override any item present in the
        //list
        loadDefault("URLSC");
        loadDefault("URLDC");
        loadDefault("URLSU");
        loadDefault("URLQC");
        loadDefault("URLRM");
        loadDefault("URLQN");
        loadDefault("URLSA");
        loadDefault("URLUK");
        loadDefault("URLUP");
        loadDefault("URLFW");
        loadDefault("URLWL");
        loadDefault("URLPB");
        loadDefault("URLPW");
        loadDefault("URLPR");
        loadDefault("URLBT");
        loadDefault("URLBB");
        return true;
    }
}
