// Stand-in written for this project in place of the maker's ksoap2 copy: writes the SOAP 1.2
// request (header elements, then the call with one child per property) and reads a reply's body
// into bodyIn, using the real kxml2 serializer and parser.
package lanverio.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope {
	static final String ENV = "http://www.w3.org/2003/05/soap-envelope";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public Object bodyOut, bodyIn;
	public boolean dotNet;
	public Element[] headerOut;
	public final int version;

	public SoapSerializationEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** Writes the envelope: ints, booleans and strings as text, null as xsi:nil, a SoapPrimitive as its text. */
	public void write(OutputStream out) throws IOException {
		XmlSerializer x = new KXmlSerializer();
		x.setOutput(out, "UTF-8");
		x.startDocument("UTF-8", null);
		x.setPrefix("v", ENV);
		x.setPrefix("i", XSI);
		x.startTag(ENV, "Envelope");
		x.startTag(ENV, "Header");
		if (headerOut != null)
			for (Element e : headerOut) e.write(x);
		x.endTag(ENV, "Header");
		x.startTag(ENV, "Body");
		SoapObject call = (SoapObject) bodyOut;
		x.setPrefix("n0", call.namespace);
		x.startTag(call.namespace, call.name);
		for (int i = 0; i < call.names.size(); i++) {
			Object v = call.values.get(i);
			x.startTag("", call.names.get(i));
			if (v == null) x.attribute(XSI, "nil", "true");
			else x.text(v.toString());
			x.endTag("", call.names.get(i));
		}
		x.endTag(call.namespace, call.name);
		x.endTag(ENV, "Body");
		x.endTag(ENV, "Envelope");
		x.endDocument();
		x.flush();
	}

	/** Reads the reply: bodyIn = the body's first element, each child a SoapPrimitive; a Fault throws. */
	public void parse(InputStream in) throws IOException {
		try {
			XmlPullParser p = new KXmlParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			p.setInput(in, null);
			while (p.next() != XmlPullParser.START_TAG || !"Body".equals(p.getName()))
				if (p.getEventType() == XmlPullParser.END_DOCUMENT) throw new IOException("no SOAP body in the reply");
			if (p.nextTag() != XmlPullParser.START_TAG) throw new IOException("empty SOAP body in the reply");
			if ("Fault".equals(p.getName())) {
				StringBuilder s = new StringBuilder();
				for (int d = p.getDepth(); p.next() != XmlPullParser.END_TAG || p.getDepth() > d; )
					if (p.getEventType() == XmlPullParser.TEXT) s.append(p.getText().trim()).append(' ');
				throw new IOException("SOAP fault: " + s.toString().trim());
			}
			SoapObject result = new SoapObject(p.getNamespace(), p.getName());
			while (p.nextTag() == XmlPullParser.START_TAG) {
				String name = p.getName(), ns = p.getNamespace();
				result.addProperty(name, new SoapPrimitive(ns, name, p.nextText()));
			}
			bodyIn = result;
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		}
	}
}
