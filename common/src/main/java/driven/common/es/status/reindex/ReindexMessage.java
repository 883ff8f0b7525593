/*
 * Base for reindex messages that IndexStatusManager.setUpdateMessage serializes into Elasticsearch
 * under TYPE. Each message records its sender, its time and a readable date. The first constructor
 * stamps a new id and the current time. The second keeps a given id and time.
 */
package driven.common.es.status.reindex;

import java.util.Date;
import java.util.UUID;

public abstract class ReindexMessage {
	public static final String TYPE = "DrivenReindexMessage";
	
	protected final String serverIdentifier;
	
	/**
	 * time of the message in milliseconds
	 **/
	protected final long messageTime;
	protected final String messageSimpleDate;
	protected final String messageType;
	protected final String messageId;
	
	protected ReindexMessage(String hostname) {
		// The runtime subclass name is taken, so a ReindexFailed instance records "ReindexFailed"
		// and readers can tell the subclass from the stored document.
		this.messageType = this.getClass().getSimpleName();
		this.serverIdentifier = hostname;
		this.messageTime = System.currentTimeMillis();
		// Date.toString formats in the default time zone, so this string depends on the host's
		// zone.
		this.messageSimpleDate = new Date(messageTime).toString();
		messageId = UUID.randomUUID().toString();
	}
	
	protected ReindexMessage(String messageId, String serverIdentifier, long messageTime) {
		this.messageType = this.getClass().getSimpleName();
		this.serverIdentifier = serverIdentifier;
		this.messageTime = messageTime;
		this.messageId = messageId;
		this.messageSimpleDate = new Date(messageTime).toString();
	}

	public String getServerIdentifier() {
		return serverIdentifier;
	}

	public long getMessageTime() {
		return messageTime;
	}

	public String getMessageType() {
		return messageType;
	}	

	public String getMessageId() { return messageId; }
	
	public String getMessageSimpleDate() {
		return messageSimpleDate;
	}
}
