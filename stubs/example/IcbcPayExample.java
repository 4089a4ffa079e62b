// The start: a plain stand-in for the engine's part, which the mirevel framework does from its flow
// configuration. It creates, injects, configures and chains the two interceptors, fills the message
// and runs it.
package example;

import java.io.InputStream;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.bouncycastle.util.encoders.Base64;

import com.google.inject.Guice;

import mirevel.context.Context;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.context.Xml;
import mirevel.icbc.pay.IcbcPayOutinterceptor;
import mirevel.icbc.pay.TdIcbcPayConnector;
import mirevel.log.ILog;
import mirevel.util.IOUtils;

/**
 * Arguments are name=value pairs: url, method, timeout and header (which may repeat) configure the
 * connector as the attributes of {@code <td-icbc-conn>} would; every other pair is a temporary field.
 */
public final class IcbcPayExample {

    private static final ILog LOG = new ILog() {
        @Override
        public void info(String format, Object... args) {
            Log.info(format, args);
        }

        @Override
        public void warn(String format, Object... args) {
            Log.error(format, args);
        }
    };

    private IcbcPayExample() {
    }

    public static void main(String[] args) throws Exception {
        boolean post = Arrays.asList(args).contains("method=POST");
        flow(() -> {
            if (post) {
                System.out.println(Xml.peek().asXML());
            } else {
                byte[] answer = IOUtils.readBytesFromStream(Context.peekInstance(InputStream.class));
                System.out.println(new String(Base64.decode(answer), "GBK"));
            }
            return null;
        }, args).call();
    }

    /**
     * The connector, configured and chained: for POST to IcbcPayOutinterceptor and then last; for
     * GET to a step that writes the temporary fields as the query string, and then last.
     */
    public static Callable<?> flow(Callable<?> last, String... args) {
        TdIcbcPayConnector connector = Guice.createInjector(binder -> binder.bind(ILog.class).toInstance(LOG))
                .getInstance(TdIcbcPayConnector.class);
        String method = null;
        StringBuilder query = new StringBuilder();
        for (String arg : args) {
            String name = arg.substring(0, arg.indexOf('='));
            String value = arg.substring(arg.indexOf('=') + 1);
            switch (name) {
                case "url" -> connector.setUrl(value);
                case "method" -> method = value;
                case "timeout" -> connector.setTimeout(Integer.parseInt(value));
                case "header" -> connector.setHeader(value);
                default -> {
                    Msg.setTmp(name, value);
                    query.append(query.length() == 0 ? "" : "&")
                            .append(URLEncoder.encode(name, Charset.forName("GBK"))).append('=')
                            .append(URLEncoder.encode(value, Charset.forName("GBK")));
                }
            }
        }
        connector.setMethod(method);
        if ("POST".equals(method)) {
            IcbcPayOutinterceptor pay = new IcbcPayOutinterceptor();
            pay.setTarget(last);
            connector.setTarget(pay);
        } else {
            connector.setTarget(() -> {
                try (Writer writer = Context.peekInstance(Writer.class)) {
                    writer.write(query.toString());
                }
                return last.call();
            });
        }
        return connector;
    }
}
