import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * A web page: loads it from the server and keeps its title, text lines and images.
 */
public final class Document {
    /** Mode while the document loads. */
    public static final int LOADING = 1;
    /** Title of the page on the result screen. */
    public static String title;
    /** The raw answer last received. */
    public static byte[] rawData;
    /** Name and value of the session cookie the server gave. */
    public static String loginName, loginToken;
    /** The text lines, wrapped by BrowserPage.layout. */
    public Vector content;
    /** The images, null where one failed, and their count. */
    public Image[] images;
    public int imageCount;
    /** First line shown on the page. */
    public int topLine;
    /** Set by Stop: the load ends early. */
    public boolean aborted;
    /** The loader of this document. */
    public Loader loader;
    /** Address of the last load. */
    public String url;

    final BrowserPage page;
    final PageView view;
    private String pageTitle, error;
    private int mode;
    private HttpConnection connection;

    /** Makes a document with the given title, text lines and images. */
    public Document(BrowserPage page, PageView view, String title, Vector content, Image[] images) {
        this.page = page;
        this.view = view;
        pageTitle = title;
        this.content = content == null ? new Vector() : content;
        this.images = images;
        imageCount = images == null ? 0 : images.length;
    }

    /** Returns the page's title, or its address when it has none. */
    public String getTitle() {
        return pageTitle != null ? pageTitle : url;
    }

    /** Returns why the last load failed. */
    public String errorInfo() {
        return error;
    }

    /** Returns whether the document is loading. */
    public boolean isBusy() {
        return mode == LOADING;
    }

    /** Sets the mode. */
    public void setMode(int m) {
        mode = m;
    }

    /** Closes the open connection. */
    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /** Loads url + address: now when wait, else in the loader's thread. */
    public void load(String address, boolean reload, boolean wait, String url) throws IOException {
        if (!wait) {
            loader = new Loader(this, address, url);
            loader.start(reload);
            return;
        }
        mode = LOADING;
        try {
            String newUrl = url + address;
            byte[] data = fetch(newUrl, reload);
            String html = new String(data, "UTF-8"), lower = html.toLowerCase(), newTitle = null;
            Vector lines = new Vector(), sources = new Vector();
            StringBuffer line = new StringBuffer();
            for (int i = 0, n = html.length(); i < n; ) {
                char c = html.charAt(i++);
                if (c != '<') {
                    if (c > ' ') {
                        line.append(c);
                    } else if (line.length() > 0 && line.charAt(line.length() - 1) != ' ') {
                        line.append(' ');
                    }
                    continue;
                }
                int end = html.indexOf('>', i);
                end = end == -1 ? n : end;
                String tag = html.substring(i, end), lowerTag = lower.substring(i, end), name = lowerTag + " ";
                name = name.substring(0, name.indexOf(' '));
                i = end + 1;
                if (name.equals("title") || name.equals("script") || name.equals("style")) {
                    end = lower.indexOf("</" + name, i);
                    end = end == -1 ? n : end;
                    if (name.equals("title")) {
                        newTitle = html.substring(i, end).trim();
                    }
                    i = end;
                } else if (name.equals("img") && lowerTag.indexOf("src=") != -1) {
                    String src = tag.substring(lowerTag.indexOf("src=") + 4);
                    char quote = src.charAt(0);
                    src = quote == '"' || quote == '\'' ? src.substring(1, src.indexOf(quote, 1)) : (src + " ").substring(0, (src + " ").indexOf(' '));
                    sources.addElement(src.indexOf("://") != -1 ? src : src.startsWith("/")
                            ? newUrl.substring(0, newUrl.indexOf('/', newUrl.indexOf("//") + 2)) + src
                            : newUrl.substring(0, newUrl.lastIndexOf('/') + 1) + src);
                } else if (" p br div h1 h2 h3 h4 li tr hr table ul ol ".indexOf(" " + name.substring(name.startsWith("/") ? 1 : 0) + " ") != -1
                        && line.toString().trim().length() > 0) {
                    lines.addElement(line.toString().trim());
                    line.setLength(0);
                }
            }
            if (line.toString().trim().length() > 0) {
                lines.addElement(line.toString().trim());
            }
            Image[] newImages = new Image[sources.size()];
            for (int k = 0; k < newImages.length && !aborted; k++) {
                try {
                    byte[] bytes = fetch((String) sources.elementAt(k), reload);
                    newImages[k] = Image.createImage(bytes, 0, bytes.length);
                } catch (Exception e) {
                    // the image stays null
                }
            }
            if (!aborted) {
                this.url = newUrl;
                rawData = data;
                pageTitle = newTitle;
                content = lines;
                images = newImages;
                imageCount = newImages.length;
            }
        } catch (IOException e) {
            if (!aborted) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
                throw e;
            }
        } finally {
            mode = 0;
        }
    }

    private byte[] fetch(String address, boolean reload) throws IOException {
        connection = (HttpConnection) Connector.open(address);
        try {
            if (aborted) {
                throw new IOException();
            }
            if (loginName != null && loginToken != null) {
                connection.setRequestProperty("Cookie", loginName + "=" + loginToken);
            }
            if (reload) {
                connection.setRequestProperty("Cache-Control", "no-cache");
            }
            int code = connection.getResponseCode();
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException(code + " " + connection.getResponseMessage());
            }
            String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null && cookie.indexOf('=') > 0) {
                loginName = cookie.substring(0, cookie.indexOf('='));
                loginToken = (cookie + ";").substring(cookie.indexOf('=') + 1, (cookie + ";").indexOf(';'));
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; !aborted && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            close();
        }
    }
}
