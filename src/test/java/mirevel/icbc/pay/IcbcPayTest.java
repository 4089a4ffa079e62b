/*
 * Tests the payment connector and IcbcPayOutinterceptor against a local bank server that is
 * started once for the whole class on a free port. Each flow ends in a last step that records what
 * it saw into the per-test list seen. Tests check both what was recorded and how many times the
 * last step ran. POST answers are expected on the Xml tree, and GET answers as raw Base64 on
 * Context's InputStream.
 */
package mirevel.icbc.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.bouncycastle.util.encoders.Base64;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import bank.BankServer;
import example.IcbcPayExample;
import mirevel.context.Context;
import mirevel.engine.context.Xml;
import mirevel.util.IOUtils;

public class IcbcPayTest {

    private static HttpServer bank;

    private static String url;

    /** What the last step of each flow saw, one entry a run. */
    private final List<Object> seen = new ArrayList<>();

    @BeforeClass
    public static void startBank() throws IOException {
        bank = BankServer.start(0);
        // Port 0 lets the system pick a free port. The URL is kept as a name=value pair because
        // flow parses its arguments that way.
        url = "url=http://127.0.0.1:" + bank.getAddress().getPort() + "/pay";
    }

    @AfterClass
    public static void stopBank() {
        bank.stop(0);
    }

    /**
     * Every pair that is not a connector setting becomes a temporary field and a form field. The
     * server echoes each one back.
     */
    private Callable<?> post(String transCode) {
        return IcbcPayExample.flow(() -> seen.add(Xml.peek()), url, "method=POST", "timeout=5",
                "header=Content-Type=application/x-www-form-urlencoded", "Version=0.0.1.0",
                "TransCode=" + transCode, "BankCode=102", "GroupCIS=120290001", "ID=user1",
                "PackageID=P20261217", "SendTime=20261217103000", "Cert=c", "sign=付款100元");
    }

    @Test
    public void postPutsTheAnswerOnTheTreeAndRunsTheLastStepOnce() throws Exception {
        post("QPAY").call();
        assertEquals(1, seen.size());
        Element answer = (Element) seen.get(0);
        assertEquals("QPAY", answer.elementText("TransCode"));
        assertEquals("P20261217", answer.elementText("PackageID"));
        assertEquals("付款100元", answer.elementText("reqData"));
    }

    @Test
    public void postRefusedByTheBankThrowsAndStops() {
        // An empty TransCode makes the server answer 400, so the flow throws before reaching the
        // last step.
        assertThrows(IOException.class, post("")::call);
        assertEquals(0, seen.size());
    }

    @Test
    public void getSendsTheQueryAndHandsOnTheAnswer() throws Exception {
        IcbcPayExample.flow(() -> seen.add(IOUtils.readBytesFromStream(Context.peekInstance(InputStream.class))),
                url, "method=GET", "TransCode=QHISD", "Memo=查询").call();
        // The server sends the Base64 of GBK bytes, so the answer is decoded first and then read
        // as GBK.
        String answer = new String(Base64.decode((byte[]) seen.get(0)), "GBK");
        assertTrue(answer, answer.contains("<TransCode>QHISD</TransCode><Memo>查询</Memo>"));
    }

    @Test
    public void toAscPadsOrCutsToFourDigits() {
        IcbcPayOutinterceptor pay = new IcbcPayOutinterceptor();
        // Values are zero-padded to four digits, as 42 gives "0042". Longer values keep their
        // first four, as 12345 gives "1234".
        assertArrayEquals("0042".getBytes(), pay.toAsc(42));
        assertArrayEquals("1234".getBytes(), pay.toAsc(12345));
    }

    @Test
    public void answerWithDoctypeIsRefused() {
        // The answer declares a DOCTYPE with an external entity. pack must throw DocumentException
        // without calling the next step.
        String xml = "<?xml version=\"1.0\"?><!DOCTYPE a [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><a>&e;</a>";
        // pack reads from and writes to the streams in Context. The finally block pops them so
        // later tests on this thread start without them.
        Context.pushInstance(OutputStream.class, new ByteArrayOutputStream());
        Context.pushInstance(InputStream.class, new ByteArrayInputStream(Base64.encode(xml.getBytes())));
        try {
            assertThrows(DocumentException.class, () -> new IcbcPayOutinterceptor().pack(() -> seen.add("next")));
            assertEquals(0, seen.size());
        } finally {
            Context.popInstance(OutputStream.class);
            Context.popInstance(InputStream.class);
        }
    }
}
