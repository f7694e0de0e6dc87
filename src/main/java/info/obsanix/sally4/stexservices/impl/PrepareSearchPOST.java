package info.obsanix.sally4.stexservices.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.httpclient.methods.RequestEntity;

/**
 * The form a search posts to Solr's select handler: the query q and the answer's format wt. As a
 * request entity it is the body the http endpoint sends.
 */
public class PrepareSearchPOST implements RequestEntity {
	String q;
	String wt;

	public void setQ(String q) {
		this.q = q;
	}

	public void setWt(String wt) {
		this.wt = wt;
	}

	byte[] getContent() {
		return ("q=" + URLEncoder.encode(q, StandardCharsets.UTF_8) + "&wt=" + URLEncoder.encode(wt, StandardCharsets.UTF_8))
				.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public void writeRequest(OutputStream out) throws IOException {
		out.write(getContent());
	}

	@Override
	public long getContentLength() {
		return getContent().length;
	}

	@Override
	public String getContentType() {
		return "application/x-www-form-urlencoded; charset=UTF-8";
	}
}
