/*
 * Carries the metadata record written into a new search index: creation time as epoch milliseconds
 * and as an ISO-8601 string, the version given at creation, and the host.
 * IndexStatusManager.setIndexCreationData serializes it to JSON and stores it under the fixed ID
 * and TYPE below, and getESIndexCreationData renders the same values as readable text.
 */
package driven.common.es.status;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class ESIndexCreationData {
	
	/**
	 * Used as the document id and also as the routing value, so each index holds one creation
	 * record.
	 */
	public final static String ID = "DrivenIndexCreationData";
	public final static String TYPE = "DrivenIndexCreationData";
	
	private long creationTimestamp;
	private String creationDate;
	private String versionAtCreation;
	private String creationHost;
	
	public ESIndexCreationData(long creationTimestamp, String creationHost, String versionAtCreation) {
		this.creationTimestamp = creationTimestamp;
		// Joda's DateTime(long) uses the default time zone, so creationDate carries that zone's
		// offset while creationTimestamp stays zone-free.
		DateTime dt = new DateTime(creationTimestamp);
		creationDate = dt.toString(ISODateTimeFormat.dateTime());
		this.versionAtCreation = versionAtCreation;
		this.creationHost = creationHost;
	}
	
	public String getESIndexCreationData() {
		StringBuilder sb = new StringBuilder();
		sb.append("creationTimestamp=").append(creationTimestamp).append(", ");
		sb.append("creationDate='").append(creationDate).append('\'').append(", ");
		sb.append("serverVersionAtCreation='").append(versionAtCreation).append('\'').append(", ");
		sb.append("creationHost='").append(creationHost).append('\'');
		return sb.toString();
	}

}
