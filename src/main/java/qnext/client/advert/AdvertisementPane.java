/*
 * Shows an HTML advertisement page that rotates itself. After each page load a property listener
 * reads the page's refresh meta tag and starts a one-shot Swing timer. When the timer fires it
 * calls setAdvertisment with the next URL, which loads that URL on the event thread and so
 * triggers the next load. Clicked links go to the server's native link layer to open in a browser
 * instead of navigating inside the pane. The current URL is the shared state: setAdvertisment
 * falls back to it when given null and replaces it with each page it requests.
 */
package qnext.client.advert;

import com.zalrelix.utility.Toolbox;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

import qnext.client.internal.QNextServerLayer;
import qnext.client.server.QnextServer;

public class AdvertisementPane extends JTextPane implements QNextServerLayer.AdvertiseCallback {
    private static final String CONTENT_ATTR = "content=\"";
    private static final String URL_ATTR = "url=";
    private static final String QUOTE = "\"";
    /**
     * Last URL requested for display, including the uid parameter; it is written inside the
     * invokeLater task just before setPage.
     */
    private String currentUrl;
    private QnextServer server;

    public AdvertisementPane(QnextServer server, String url) {
        this.currentUrl = url;
        this.server = server;
        this.setContentType("text/html");
        this.setMargin(new Insets(0, 0, 0, 0));
        this.setOpaque(false);
        this.setBorder(null);
        this.setEditable(false);
        this.setFocusable(false);
        this.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent hle) {
                if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    AdvertisementPane.this.server.nativeLink.activateBrowser(hle.getURL().toExternalForm());
                }

            }
        });
        // Swing fires the "page" property change once setPage has loaded a page, so the refresh
        // tag is read from each new page's text and the rotation continues.
        this.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("page")) {
                    AdvertisementPane.this.parseRefreshMeta(AdvertisementPane.this.getText(), 0);
                }

            }
        });
    }

    private void scheduleAdvertisement(int afterMillis, final String url) {
        AbstractAction updateAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                AdvertisementPane.this.setAdvertisment(url);
            }
        };
        Timer timer = new Timer(afterMillis, updateAction);
        // One-shot, because the next timer is started only by the next page load.
        timer.setRepeats(false);
        timer.start();
    }

    // Looks for a refresh meta tag ("seconds; url=...") and schedules the next advertisement
    private void parseRefreshMeta(String html, int offset) {
        int index = html.indexOf("content=\"", offset);
        if (index >= 0) {
            index += "content=\"".length();
            int index2 = html.indexOf("\"", index);
            if (index2 >= 0 && index != index2) {
                String refresh = html.substring(index, index2);
                index2 = refresh.indexOf(";");
                if (index2 < 0) {
                    // Without a semicolon this content value is not a refresh spec, so the search
                    // resumes just after its opening quote to find the next content attribute.
                    this.parseRefreshMeta(html, index);
                } else {
                    String seconds = refresh.substring(0, index2).trim();
                    int urlIndex = refresh.toLowerCase().indexOf("url=");
                    if (urlIndex < 0) {
                        this.parseRefreshMeta(html, index);
                    } else {
                        urlIndex += "url=".length();
                        HTMLDocument doc = (HTMLDocument)this.getDocument();
                        try {
                            // The URL part is resolved against the document's base URL, so
                            // content="30; url=next.html" yields a page beside the current one and
                            // a 30000 ms timer. A bad number or URL lands in the catch and the
                            // scan moves on.
                            String url = new URL(doc.getBase(), refresh.substring(urlIndex).trim()).toExternalForm();
                            this.scheduleAdvertisement(Integer.parseInt(seconds) * 1000, url);
                        } catch (Exception e) {
                            this.parseRefreshMeta(html, index);
                        }

                    }
                }
            } else {
                // An empty content value or a missing closing quote also moves the scan on from
                // after the opening quote.
                this.parseRefreshMeta(html, index);
            }
        }
    }

    public void setAdvertisment(String url) {
        if (url == null) {
            url = this.currentUrl;
        }

        if (url != null) {
            // The parameter is appended with "&" only when it is absent. For account 42 a URL
            // ending in ?ad=3 becomes ?ad=3&uid=42, while a refresh URL that already carries the
            // uid is left as is.
            String params = "uid=" + this.server.getActiveAccountId();
            if (url.indexOf(params) < 0) {
                url = url + "&" + params;
            }

            final String cpage = url;
            // currentUrl is updated before setPage, so a load that fails still changes the
            // fallback used by a later null call; the failure itself is only printed.
            Toolbox.invokeLater(new Runnable() {
                public void run() {
                    try {
                        AdvertisementPane.this.currentUrl = cpage;
                        AdvertisementPane.this.setPage(AdvertisementPane.this.currentUrl);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }
            });
        }

    }
}
