package mobi.torvarix.smpp.sme;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.types.Status;

/**
 * Интерфейс MessageStatusListener используется для получения sms-центром статуса сообщения.
 * 
 */
public interface MessageStatusListener {

	/**
	 * Key under which OutgoingObject.setOutgoingMessage looks up a message's status listener in
	 * its app info.
	 */
	static public final String APP_INFO_NAME = "statusListener";
	static public final String APP_INFO_RESP_ID = "responseId";
	
    /**
     * Вызывается в случае, если статус сообщения изменился
     *
     * @param message          сообщение, для которого произошла смена статуса
     * @param status           новый статус сообщения
     * @param out           очередь исходящих сообщений
     */
    public void statusChanged(Message message, Status status, OutgoingQueue out);
}
