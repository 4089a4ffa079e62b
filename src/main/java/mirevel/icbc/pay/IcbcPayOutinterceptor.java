/*
 * Builds a GBK URL-encoded form request from message temporaries, writes it to the OutputStream on
 * the context, then reads the reply from the context InputStream. The reply is Base64-decoded,
 * parsed as XML from its declaration onward, and its root element is pushed into the Xml message
 * tree before the next interceptor runs. It relies on an outer connector, such as
 * TdIcbcPayConnector in POST mode, to have pushed both streams. That connector fills the input
 * stream only when the output stream is closed.
 */
package mirevel.icbc.pay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.bouncycastle.util.encoders.Base64;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import mirevel.annotations.Around;
import mirevel.context.Context;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.context.Xml;
import mirevel.interceptor.Interceptor;

public class IcbcPayOutinterceptor implements Interceptor {
	
	
	 /**
	  * Next interceptor in the chain, used by call(). It must be set through setTarget before
	  * call() runs.
	  */
	 private Callable target;

	/**
	 * The request goes out and the reply is parsed before next is called, so next already sees the
	 * response tree.
	 */
	@SuppressWarnings("deprecation")
	@Around
	 public void pack(Callable next) throws Exception {
		//取输出流，对报文进行组包
		OutputStream out = Context.peekInstance(OutputStream.class);
		StringBuilder data = new StringBuilder();
		//header域 
		String Version = (String) Msg.getTmp("Version");
		// Only the Version value is logged here; the full encoded body is logged further down.
		Log.info("发送报文:%s", Version);
		String TransCode = (String) Msg.getTmp("TransCode");
		String BankCode = (String) Msg.getTmp("BankCode");
		String GroupCIS = (String) Msg.getTmp("GroupCIS");
		String ID = (String) Msg.getTmp("ID");
		String PackageID = (String) Msg.getTmp("PackageID");
		String Cert = (String) Msg.getTmp("Cert");
		//reqData域
		String reqData = (String) Msg.getTmp("sign");

		// Every field must be non-null, because URLEncoder.encode throws on null. The escapes
		// are GBK, as the body is.
		data.append("Version=" + URLEncoder.encode(Version, "GBK"));
		// Fields are joined in a fixed order as name=value pairs separated by '&', with the signed
		// payload under the name reqData.
		data.append("&TransCode="+URLEncoder.encode(TransCode, "GBK"));
		data.append("&BankCode="+URLEncoder.encode(BankCode, "GBK"));
		data.append("&GroupCIS="+URLEncoder.encode(GroupCIS, "GBK"));
		data.append("&ID="+URLEncoder.encode(ID, "GBK"));
		data.append("&PackageID="+URLEncoder.encode(PackageID, "GBK"));
		data.append("&Cert="+URLEncoder.encode(Cert, "GBK"));
        data.append("&reqData="+URLEncoder.encode(reqData, "GBK"));
        System.out.println(reqData);
        System.out.println(data);
        
		System.out.println(out);
		if (Log.isInfoEnabled()) {
			Log.info(data.toString());
		}
		
		System.out.println(data.toString());
		Log.info("发送报文:%s", data.toString());
		// The body is sent as GBK bytes, matching the charset used for the escapes.
		out.write(data.toString().getBytes("GBK"));
		// Closing the stream sends the request. With the POST connector, closing is what sends the
		// cached bytes and sets the reply on the input stream, so this must happen before ips is
		// read.
		out.close();
        
		//解析返回结果
		SAXReader reader = new SAXReader();
		// 返回报文不应含 DOCTYPE，禁止以防外部实体注入
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		InputStream ips= Context.peekInstance(InputStream.class);
		  byte[] buf=new byte[1024];
		  int len=0;
		  ByteArrayOutputStream bos=new ByteArrayOutputStream();
		  // Copies the whole reply into memory in 1024-byte chunks until read returns -1, or 0.
		  while((len=ips.read(buf))>0){
		   bos.write(buf, 0, len);
		  }
		
		// The reply body is Base64 text that decodes to GBK bytes.
		byte[] decoded = Base64.decode(bos.toByteArray());
		String s = new String(decoded,"GBK");
		
		Log.info("IN返回报文:%s",s.trim());
		   // The decoded text must contain an XML declaration, since indexOf returns -1 otherwise
		   // and substring(-1) throws. Anything before the declaration is dropped.
		   int xmlStart = s.indexOf("<?xml");
		   s = s.substring(xmlStart);
		   // Newlines are removed before parsing; carriage returns are left in place.
		   s = s.replace("\n", "");
		   System.out.println(s);
		  ByteArrayInputStream stream =new ByteArrayInputStream(s.getBytes("GBK"));
		@SuppressWarnings("deprecation")
	  Document dom=reader.read(stream);
		System.out.println(dom.asXML());
		Log.info("IN返回报文:%s",dom.asXML());
		 Element response=dom.getRootElement();
		 Log.info(response.asXML());	         
         //将信息放到报文树
		 	Xml.begin();		
	        Xml.push(response);
        
	        next.call();
	      
        }
        
	 
	 /**
	  * Renders number as exactly four ASCII digits, left-padded with '0'. For example, 42 becomes
	  * "0042". Longer values keep only their first four characters, so 12345 becomes "1234" and -5
	  * becomes "00-5".
	  */
	 public byte[] toAsc(int number) {
	        byte[] ret = new byte[4];
	        Arrays.fill(ret, (byte) '0');
	        byte[] s = Integer.toString(number).getBytes();	
	        System.arraycopy(s, 0, ret, Math.max(4 - s.length,0), Math.min(s.length,4));
	        return ret;
	    }

		 
		/**
		 * Adapts the interceptor to Callable by running pack with the stored target. It always
		 * returns null.
		 */
		@Override
		public Object call() throws Exception {
			this.pack(target);
			return null;
		}

		
		public void setTarget(Callable target) {
			 this.target = target;
		}

}
