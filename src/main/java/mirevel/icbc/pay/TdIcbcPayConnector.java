/*
 * Provides an HTTP transport for the interceptor chain. It pushes an InputStream onto the context
 * whose content stays empty until a request completes. For POST it also pushes an OutputStream
 * that caches what inner interceptors write; on close it posts those bytes and stores the reply.
 * For GET it seeds a Writer whose close performs the request. The target is called in between, and
 * the finally block removes what was pushed whatever the outcome. Any status other than 200
 * surfaces as an IOException from the close.
 */
package mirevel.icbc.pay;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

import mirevel.context.Context;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.interceptor.Interceptor;
import mirevel.io.CachedOutputStream;
import mirevel.io.CachedWriter;
import mirevel.io.DelegatingInputStream;
import mirevel.log.ILog;
import mirevel.util.IOUtils;

/**
 * 
 * 描述：http连接器
 */
// <td-icbc-conn
// url="https://"
// timeout="5"
// method = "GET"
// content-type="text/plain; charset=UTF-8">
// <xp path="RSM" octets="true" size="10" pad="left" pad-char="+"/>
// <xp path="MSG"/>
// <write-object ref="xxx"/>
// </td-icbc-conn>
public class TdIcbcPayConnector implements Interceptor {

    /**
     * Base address. For GET, when it is null the writer's text is used as the whole URL; for POST
     * the query parameters are appended to it.
     */
    private String url;

    /**
     * Connect timeout in milliseconds, converted from seconds by setTimeout. A value of 0 leaves
     * the connection's default timeout in place.
     */
    private int timeout;

    /**
     * Only "POST" and "GET" select a transport. If setMethod is never called, method stays null
     * and only the input stream is pushed.
     */
    private String method;

    private String contentType;

    private String contentlength;

    private String charSet;

    /**
     * Raw "name=value" entries collected by setHeader and sent only on POST requests.
     */
    private List<String> headers;

    private String encoding = Charset.defaultCharset().displayName();

    Callable target;

    @Inject
    ILog logger;

    public void setTarget(Callable target) {

        this.target = target;
    }

    /**
     * Returns a writer that caches the query text. Its close builds the URL, runs the GET and
     * fills input with the reply body.
     */
    Writer createUrlWriter(final DelegatingInputStream input) {
        return new CachedWriter() {
            @Override
            protected void doClose() throws IOException {
                HttpURLConnection conn = null;
                String realURL;
                if (url == null) {
                    realURL = getString();
                } else {
                    realURL = new StringBuilder().append(url).append("?")
                            .append(getString()).toString();
                }

                Log.info("url = %s", realURL);
                logger.info("[%s]发送http get : %s", Msg.getMessageId(),
                        realURL);
                try {
                    URL urlObj = new URL(realURL);
                    conn = (HttpURLConnection) urlObj.openConnection();
                    doSend(conn);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

            private void doSend(HttpURLConnection conn) throws IOException {
                Log.info("开始发送HTTP请求");
                if (timeout != 0) {
                    conn.setConnectTimeout(timeout);
                }
                conn.setRequestMethod(method);
                conn.setDoInput(true);

                // Requesting the status code is what sends the request and waits for the reply.
                int retCod = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK == retCod) {
                    // 取INPUT STREAM
                    byte[] rsp = IOUtils.readBytesFromStream(conn
                            .getInputStream());
                    // The String is built for logging only; the raw bytes are what downstream
                    // reads.
                    String s = new String(rsp);
                    Log.info("发送HTTP成功! 返回报文如下：%d %n %s", retCod, s);
                    logger.info("[%s]接收%d : %s", Msg.getMessageId(), retCod, s);
                    input.setInputStream(new ByteArrayInputStream(rsp));
                } else {
                    String errmsg = conn.getResponseMessage();
                    Log.error("HTTP返回失败:%d %s", retCod, errmsg);
                    logger.warn("[%s]接收%d : %s", Msg.getMessageId(), retCod,
                            errmsg);
                    throw new IOException();
                }
            }
        };
    }

    @Override
    public Object call() throws Exception {

        // Starts with no delegate; the POST or GET close sets the reply stream later.
        final DelegatingInputStream input = new DelegatingInputStream(null);
        Context.pushInstance(InputStream.class, input);
        if ("POST".equals(method)) {
            Context.pushInstance(OutputStream.class, new CachedOutputStream() {
                @Override
                protected void doClose() throws IOException {
                    HttpURLConnection conn = null;
                    try {
                        String userID = (String) Msg.getTmp("ID");
                        String PackageID = (String) Msg.getTmp("PackageID");
                        String SendTime = (String) Msg.getTmp("SendTime");
                        String TransCode = (String) Msg.getTmp("TransCode");
                        // url末尾拼接参数
                        String urlWithParams = TdIcbcPayConnector.this.url
                                + "?userID=" + userID + "&PackageID="
                                + PackageID + "&SendTime=" + SendTime
                                + "&TransCode=" + TransCode;
                        URL urlObj = new URL(urlWithParams);
                        // 建立连接
                        conn = (HttpURLConnection) urlObj.openConnection();
                        doPost(conn);
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }

                }

                void doPost(HttpURLConnection conn) throws IOException {
                    Log.info("开始发送HTTP请求");
                    if (timeout != 0) {
                        conn.setConnectTimeout(timeout);
                    }
                    conn.setRequestProperty("User-Agent", "directclient");
                    conn.setRequestMethod(method);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // 设置和发送HTTP HEADERS
                    if (headers != null) {
                        for (String header : headers) {
                            // Entries with no '=' or with '=' as the first character are skipped.
                            // For example, "Accept=text/xml" sets Accept to text/xml.
                            int idx = header.indexOf('=');
                            if (idx > 0) {
                                String k = header.substring(0, idx);
                                String v = header.substring(idx + 1);
                                Log.info("设置HTTP Header %s: %s", k, v);
                                conn.setRequestProperty(k, v); // 发送HTTP HEADER
                            }
                        }
                    }
                    // The body is whatever the inner interceptors wrote to the cached stream
                    // before closing it.
                    byte[] bytes = getBytes();
                    logger.info("[%s]发送http post : %s", Msg.getMessageId(),
                            new String(bytes));
                    // 发送HTTP REQ
                    OutputStream os = conn.getOutputStream();
                    os.write(bytes);
                    os.close();
                    // 处理返回包
                    int retCod = conn.getResponseCode();
                    if (HttpURLConnection.HTTP_OK == retCod) {
                        // 取INPUT STREAM
                        byte[] rsp = IOUtils.readBytesFromStream(conn
                                .getInputStream());
                        // The reply is buffered fully, so it stays readable after the finally
                        // block disconnects.
                        input.setInputStream(new ByteArrayInputStream(rsp));
                    } else {
                        String errmsg = conn.getResponseMessage();
                        Log.error("HTTP返回失败:%d %s", retCod, errmsg);
                        logger.warn("[%s]接收%d : %s",
                                Msg.getMessageId(), retCod, errmsg);
                        throw new IOException();
                    }
                }
            });
        } else if ("GET".equals(method)) {
            // GET seeds the Writer instead of pushing it, and clears it in the finally block by
            // seeding null.
            Context.seed(Writer.class, createUrlWriter(input));
        }
        try {
            target.call();
        } finally {
            // Pops happen in the same order and under the same method checks as the pushes, so the
            // context stack stays balanced even when target throws.
            Context.popInstance(InputStream.class);
            if ("POST".equals(method)) {
                Context.popInstance(OutputStream.class);
            }
            if ("GET".equals(method)) {
                Context.seed(Writer.class, null);
            }
        }

        return null;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTimeout(int timeout) {
        // Seconds become milliseconds, so 5 is stored as 5000.
        this.timeout = timeout * 1000;
    }

    public void setMethod(String method) {
        // An empty or null argument falls back to GET.
        if (StringUtils.isEmpty(method)) {
            this.method = "GET";
        } else {
            this.method = method;
        }
    }

    public void setContentType(String type) {
        this.contentType = type;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    /**
     * Each call adds one entry, so repeated calls accumulate headers in order.
     */
    public void setHeader(String header) {
        if (this.headers == null) {
            this.headers = Lists.newArrayList();
        }
        this.headers.add(header);
    }
}
