// Stand-in written for this project in place of the maker's ksoap2 copy: posts the envelope as
// SOAP 1.2 over HttpURLConnection and reads the reply into envelope.bodyIn. A transport error,
// an HTTP error or a SOAP fault throws IOException.
package lanverio.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import lanverio.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {
	public final String url;
	public int timeout = 20000;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		envelope.write(body);
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type",
					"application/soap+xml; charset=utf-8; action=\"" + soapAction + "\"");
			c.setFixedLengthStreamingMode(body.size());
			try (OutputStream out = c.getOutputStream()) {
				body.writeTo(out);
			}
			int code = c.getResponseCode();
			InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
			if (in == null) throw new IOException("HTTP " + code + " from " + url);
			try (in) {
				envelope.parse(in); // throws on a SOAP fault
			}
			if (code >= 400) throw new IOException("HTTP " + code + " from " + url);
		} finally {
			c.disconnect();
		}
	}
}
