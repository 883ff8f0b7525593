/*
 * Reads the Driven Authorization header from a servlet request. It strips the prefix and a
 * separator character and Base64-decodes the rest. The result is split at the first ':', and each
 * half is decoded again into username and password.
 */
package driven.common.http.auth;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;

public class DrivenAuthorizationReader {

	boolean hasHeader = false;
	String username = null;
	String password = null;
	
	public DrivenAuthorizationReader(HttpServletRequest request){
		username = null;
		String payload = request.getHeader(DrivenAuthorizationHeader.HEADER);
		hasHeader = (payload != null && payload.startsWith(DrivenAuthorizationHeader.PREFIX));
		if(payload != null){
			// Skips the prefix plus one character, the space written by
			// DrivenAuthorizationHeader.getHeaderValue.
			final String base64 = payload.substring(DrivenAuthorizationHeader.PREFIX.length() + 1);
			final String auth = decode(base64);
			// invalid header
			final int sepIndex = auth.indexOf(":");
			// Without a separator both fields stay null, so isValid returns false.
			if(sepIndex < 0){
				return;
			}
			this.password = decode(auth.substring(sepIndex + 1));
			this.username = new String(Base64.decodeBase64(auth.substring(0, sepIndex)));
		}
	}
	
	private String decode(String value){
		return new String(Base64.decodeBase64(value));
	}
	
	public boolean hasHeader(){
		return hasHeader;
	}
	
	/**
	 * Needs the prefix to be present and both values to have been decoded.
	 */
	public boolean isValid(){
		return (hasHeader == true && username != null && password != null);
	}
	
	public String getUsername(){
		return username;
	}
	
	public String getPassword(){
		return password;
	}
	
}
