package com.meldevik.gui;

import com.meldevik.data.ConnectionMaster;
import com.meldevik.util.ILoadFromCloudListener;
import com.meldevik.util.LoadFromCloudRequest;

import java.awt.BorderLayout;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.log4j.Logger;

/**
 * Tab pane displaying the welcome screen.
 */
public class WelcomePanel extends JPanel implements HyperlinkListener {
    private static final Logger logger = Logger.getLogger(WelcomePanel.class.getName());

    private JEditorPane webBrowser;
    private JScrollPane scrollPane;

    private final WelcomePair welcomePair;
    private final ConnectionMaster connectionMaster;
    @SuppressWarnings(value="unused")
    private final java.awt.Frame parentFrame;

    /** Create a Welcome Panel. */
    public WelcomePanel(ConnectionMaster connectionMaster, WelcomePair welcomePair) {
        this.connectionMaster = connectionMaster;
        this.welcomePair = welcomePair;
        parentFrame = (JFrame) SwingUtilities.getRoot(this);
        initComponents();
        initializeBrowser();
    }

    private static String initialUrl = "https://www.welcome-provider.example/BigTable/WelcomeScreen/";

    /** Return the initial url that will be loaded for client welcome screens. */
    public static String getInitialUrl() {
        return initialUrl;
    }

    /** Set the initial url that will be loaded for client welcome screens. */
    public static void setInitialUrl(String newValue) {
        initialUrl = newValue;
    }

    private URL lastURL;
    private URL loadedUrl;
    private String loadedContent;

    private WebRequest outstandingWebRequest;

    private void initializeBrowser() {
        webBrowser = new JEditorPane();
        webBrowser.setEditorKit(new HTMLEditorKit());
        webBrowser.addHyperlinkListener(this);
        webBrowser.setEditable(false);
        setBrowserUrl(initialUrl);
        scrollPane = new JScrollPane(webBrowser);
        add(scrollPane);
    }

    /**
     * Set the url for the web browser.  Consider reusing the old
     * page, or scrolling to new hash mark, rather than using new url.
     * @param url absolute or relative.
     */
    private void setBrowserUrl(String url) {
        webBrowser.setContentType("text/html");
        // Blank out the page so the old contents don't persist.
        webBrowser.setText("");
        URL newURL;
        try {
            if (null == lastURL) {
                newURL = new URL(url);
            } else {
                newURL = new URL(lastURL, url);
            }
        } catch (MalformedURLException ex) {
            webBrowser.setText("Unable to load page.");
            logger.warn("Invalid URL:  " + url + " (" + lastURL + ")", ex);
            return;
        }
        lastURL = newURL;

        if (null == loadedUrl) {
            // We've never loaded a page.  We need to load a page.
            outstandingWebRequest = new WebRequest(newURL);
        } else if (!getUrlMinusInternalAnchors(newURL).equals(
                getUrlMinusInternalAnchors(loadedUrl))) {
            // We haven't loaded the desired page yet.  We need to load the page.
            outstandingWebRequest = new WebRequest(newURL);
        } else {
            // Most of the URL has been loaded already.  We are just changing the 
            // internal anchor.  Hopefully, we can do all of this without an 
            // outstanding web request.
            final String internalAnchor = getInternalAnchor(newURL);
            if (null != internalAnchor) {
                // All we have to do is scroll to the reference!
                // Restore the old copy, which may have a different 
                // hash mark.
                webBrowser.setText(loadedContent);
                // Let the setText take effect before scrolling.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        webBrowser.scrollToReference(internalAnchor);
                    }
                });
            } else {
                // We have to load the page.
                outstandingWebRequest = new WebRequest(newURL);
            }
        }
    }

    /** 
     * Get the part of a URL following the hash mark,
     * if any.
     * @param url A URL that might have a hash mark in it.
     * @return The part of the URL following the hash
     * mark, or null if there is no hash mark.
     */
    private String getInternalAnchor(URL url) {
        if (url.toString().contains("#")) {
            String[] urlParts = url.toString().split("#");
            if (urlParts.length == 2) {
                return urlParts[1];
            }
        }
        return null;
    }

    /**
     * Return what would be the same URL, without anything 
     * after a hash mark.
     * @param url A URL that may or may not have a hash mark
     * in it.
     * @return The URL, ignoring the hash mark followed by 
     * anything.
     */
    private URL getUrlMinusInternalAnchors(URL url) {
        if (url.toString().contains("#")) {
            String[] urlParts = url.toString().split("#");
            if (urlParts.length == 2) {
                try {
                    return new URL(urlParts[0]);
                } catch (MalformedURLException ex) {
                    return url;
                }
            }
        }
        return url;
    }


    /**
     * Request content from the server and then put it in the 
     * web browser.  LIFECYCLE:  Create it, use it, if it is 
     * still current, then throw it away.
     */
    private class WebRequest {
        private final URL url;
        private String response;

        public WebRequest(URL url) {
            this.url = url;
            Thread thread = new Thread(new Runnable() { public void run() {
                doInNewThread();
            }});
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Executed in a new thread.  Using a new thread because 
         * we're doing network operations.
         */
        private void doInNewThread() {
            InputStream fromServer = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("User-Agent", "TI Embedded");
                fromServer = connection.getInputStream();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    logger.warn("Unexpected response code " 
                            + connection.getResponseCode() + " from " + url);
                } else {
                    response = readFully(fromServer, "UTF-8");
                }
            } catch (IOException ex) {
                logger.warn("Unable to connect to " + url, ex);
            } catch (RuntimeException ex) {
                logger.warn("Unable to connect to " + url, ex);
            } finally {
                try {
                    if (null != fromServer) {
                        fromServer.close();
                    }
                } catch (IOException ex) {
                    logger.warn("Unexpected error in cleanup.", ex);
                }
            }
            SwingUtilities.invokeLater(new Runnable() { public void run() {
                doInAwtThread();
            }});
        }

        /**
         * Executed in AWT thread.
         */
        private void doInAwtThread() {
            if (outstandingWebRequest == this) {
                if (null == response) {
                    webBrowser.setText("Unable to load page.");
                } else {
                    webBrowser.setContentType("text/html");
                    webBrowser.getDocument().putProperty("IgnoreCharsetDirective", 
                            Boolean.TRUE);
                    webBrowser.setText(response);
                    webBrowser.setCaretPosition(0);
                    loadedUrl = outstandingWebRequest.url;
                    loadedContent = response;
                }
                outstandingWebRequest = null;
            }
        }
    }

    /**
     * Turn the contents of an inputStream into a String.
     *
     * @param inputStream Provides the bytes that will be processed.
     * Wrap it in BufferedInputStream, if you like.  This
     * method will not close the inputStream.
     * @param charSetName What character set of interest?
     *
     * @return The entire contents of the inputStream.
     * @throws IOException some problem reading from the
     * inputStream
     */
    private static String readFully(final InputStream inputStream,
            final String charSetName) throws IOException {
        return new String(readFully(inputStream), charSetName);
    }

    /**
     * Turn an inputStream into an array of bytes.
     *
     * @param inputStream provides the bytes that will be
     * processed.  Wrap it in a BufferedInputStream, if you 
     * like.  This method will not close the inputStream.
     * @return The entire contents of the inputStream.
     * @throws IOException some problem reading from the inputStream
     */
    private static byte[] readFully(final InputStream inputStream) 
    throws IOException {
        @SuppressWarnings("resource")
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        while ((length = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        return baos.toByteArray();
    }

    /** Release resources.  Currently there is nothing to release. */
    public void dispose() {
    }

    /** Invoked when loaded from a layout. */
    public void loadFromLayout(org.w3c.dom.Element description) {
    }

    private void initComponents() {
        setLayout(new BorderLayout());
    }

    /** Return the title of this panel pair. */
    String getTheTitle() {
        return "Welcome Screen";
    }

    /** Return the popup menu associated with this panel; there is none. */
    @SuppressWarnings("static-method")
    javax.swing.JPopupMenu getPopup() {
        return null;
    }

    /** 
     * Handle hyperlink events.  Handle regular web links, and 
     * internal application-specific links.  The internal
     * links start with 'tipro'
     */
    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            String url = e.getDescription();
            String[] urlParts = url.split("/");
            String protocol = urlParts[0];
            protocol = protocol.replace(":/", "");
            String absolutePath = "";
            if (urlParts.length > 1) {
                absolutePath = urlParts[1];
            }
            logger.debug(("Got url: " + url + ", protocol=" 
                    + protocol + ", absolutePath=" + absolutePath));
            if (url.startsWith("tipro:")) {
                url = url.replace("tipro:", "");
                String[] pieces = url.split("/");
                if ("link".equals(pieces[0])) {
                    String actualUrl = url.replace("link/", "");
                    try {
                        java.awt.Desktop.getDesktop().browse(URI.create(actualUrl));
                    } catch (IOException ignored) {
                    }
                } else if ("alert".equals(pieces[0])) {
                    AlertPair alertPair = new AlertPair(welcomePair.getWindowMaster(), pieces[1]);
                    welcomePair.getWindowMaster().loadPanelPair(alertPair);
                } else if ("toplist".equals(pieces[0])) {
                    TopListPair topListPair = new TopListPair(welcomePair.getWindowMaster(), pieces[1]);
                    welcomePair.getWindowMaster().loadPanelPair(topListPair);
                } else if ("multistrategy".equals(pieces[0])) {
                    MultiStrategyPair multiStrategyPair = new MultiStrategyPair(welcomePair.getWindowMaster());
                    welcomePair.getWindowMaster().loadPanelPair(multiStrategyPair);
                } else if ("comparecount".equals(pieces[0])) {
                	CompareCountPair compareCountPair = new CompareCountPair(welcomePair.getWindowMaster(), null);
                    welcomePair.getWindowMaster().loadPanelPair(compareCountPair);
                } else if ("cloud".equals(pieces[0])) {
                    new LoadFromCloudRequest(Environment.getInstance().getConnectionMaster().getSendManager(), 
                            pieces[1], new ILoadFromCloudListener() {
                        @Override
                        public void onResponse(final org.w3c.dom.Element definition) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    welcomePair.getWindowMaster().loadFromLayout(definition);
                                }
                            });
                        }
                    });
                } else {
                    logger.warn("Welcome screen url not handled: " + url 
                            + ", part=" + pieces[0]);
                }
            } else {
                setBrowserUrl(url);
            }
        }
    }
}
