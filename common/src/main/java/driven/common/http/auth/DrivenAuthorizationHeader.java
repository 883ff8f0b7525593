/*
 * Builds an Authorization header of the form "Driven <value>". Username and password are each
 * Base64-encoded, joined with ':', and the joined string is Base64-encoded again.
 * DrivenAuthorizationReader reverses these steps.
 */
package driven.common.http.auth;

import org.apache.commons.codec.binary.Base64;

public class DrivenAuthorizationHeader {

	final static String HEADER = "Authorization";
	final static String PREFIX = "Driven";
	
	final String username;
	final String password;
	
	public DrivenAuthorizationHeader(String username, String password) {
		this.username = username;
		this.password = password;
	}
	
	public String getHeaderName(){
		return HEADER;
	}
	
	public String getHeaderValue(){
		final String value = encode(encode(username) + ":" + encode(password));
		return String.format("%s %s", PREFIX, value);
	}
	
	/**
	 * Uses the platform default charset for getBytes and new String.
	 */
	private String encode(String value){
		return new String(Base64.encodeBase64(value.getBytes()));
	}
	
	
}
