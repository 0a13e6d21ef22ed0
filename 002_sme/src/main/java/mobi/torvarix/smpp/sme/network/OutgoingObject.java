package mobi.torvarix.smpp.sme.network;

import java.util.LinkedList;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.sme.MessageStatusListener;

/**
 * Класс предназначен для хранения исходящих сообщений на последующее
 * отслеживание его статуса:
 * retries, - количество попыток отправки сообщения
 * sendTime - время последней отправки сообщения,
 * messageStatusListener - объект, вызываемый
 * при смене статуса сообщения
 */
public class OutgoingObject {
    /**
     * объект, вызываемый при смене статуса сообщения
     */
    private MessageStatusListener messageStatusListener = null;

    /**
     * исходящее сообщение
     */
    private Message outgoingMessage = null;

    /**
     * количество попыток отправки сообщения
     */
    private int retries = -1;

    /**
     * время последней отправки сообщения
     */
    private long sendTime = -1;

    /**
     * время между попытками переотправки сообщений
     */
    private long retryPeriod = -1;

    /**
     * последовательность исходящих сообщений, из которой
     * предполагается выбор очередного исходящего сообщения
     */
    private LinkedList<Message> sequence = null;

    /**
     * Конструктор для создания экземпляра исходящего сообщения с определением
     * значения статус-листенера из установленного приложением интерфейса
     *
     * @param message исходящее сообщение
     */
    public OutgoingObject(Message message) {
        setOutgoingMessage(message);
    }

    /**
     * Конструктор для создания экземпляра исходящего сообщения
     *
     * @param message   исходящее сообщение
     * @param listener объект, вызываемый при смене статуса сообщения
     */
    public OutgoingObject(Message message, MessageStatusListener listener) {
        setOutgoingMessage(message);
        this.messageStatusListener = listener;
    }

    /**
     * When msg is null, the first non-null sequence entry becomes the outgoing message. With no
     * such entry, the outgoing message stays null.
     */
    public OutgoingObject(Message msg, Message[] sequence) {
        if (sequence != null && sequence.length > 0) setSequence(sequence);
        if (msg != null) setOutgoingMessage(msg);
        else getNextFromSequence();
    }

    /**
     * Возвращает исходящее сообщение
     *
     * @return исходящее сообщение
     */
    public Message getOutgoingMessage() {
        return outgoingMessage;
    }

    /**
     * Устанавливает исходящее сообщение
     * 
     * @param message исходящее сообщение
     */
    protected void setOutgoingMessage(Message message) {
        // message must not be null. The listener is always replaced by the one in the message's
        // app info, which is why the two-argument constructor assigns its listener after this
        // call.
        this.messageStatusListener = (MessageStatusListener) message
                .getAppInfo(MessageStatusListener.APP_INFO_NAME);
        this.outgoingMessage = message;
    }

    /**
     * Advancing resets retries and sendTime, so the next message counts as never sent. Returns
     * false when nothing remains.
     */
    protected boolean getNextFromSequence() {
        if (sequence != null && !sequence.isEmpty()) {
            setOutgoingMessage(sequence.removeFirst());
            retries = -1;
            sendTime = -1;
            return true;
        }
        return false;
    }

    /**
     * Возвращает количество произведенных попыток отправки исходящего сообщения
     *
     * @return количество произведенных попыток отправки исходящего сообщения
     */
    public int getRetries() {
        return this.retries;
    }

    protected void resetRetries() {
        this.retries = -1;
    }

    /**
     * Возвращает время последней отправки исходящего сообщения.
     * Если время возвращено со значением -1, то это означает, что исходящее сообщение еще ни разу не посылалось.
     *
     * @return время последней отправки исходящего сообщения
     */
    public long getSendTime() {
        return sendTime;
    }

    /**
     * Возвращает время между переотправками исходящего сообщения.
     * Время возвращено со значением -1, то настройка времени между переотправками отсутствует.
     *
     * @return  время между переотправками исходящего сообщения
     */
    public long getRetryPeriod() {
        return this.retryPeriod;
    }

    /**
     * Устанавилвает время между переотправками исходящего сообщения
     *
     * @param retryPeriod  время между переотправками исходящего сообщения
     */
    public void setRetryPeriod(long retryPeriod) {
        this.retryPeriod = retryPeriod;
    }

    /**
     * Увеличивает количество произведенных попыток отправки исходящего сообщения на 1 и
     * устанавливает время последней отправки в текущее системное время.
     */
    public void send() {
        // retries starts at -1, so after the first send it is 0. It counts resends, not sends.
        retries++;
        sendTime = System.currentTimeMillis();
    }

    /**
     * Возвращает объект, вызываемый приложением в случае изменения статус исходящего сообщения
     *
     * @return объект, вызываемый приложением в случае изменения статус исходящего сообщения
     */
    public MessageStatusListener getMessageStatusListener() {
        return messageStatusListener;
    }

    /**
     * Устанавливает объект, вызываемый приложением в случае изменения статус исходящего сообщения
     *
     * @param messageStatusListener объект, вызываемый приложением в случае изменения статус исходящего сообщения
     */
    public void setMessageStatusListener(MessageStatusListener messageStatusListener) {
        this.messageStatusListener = messageStatusListener;
    }

    /**
     * A sequence that has been emptied by getNextFromSequence still counts as present.
     */
    protected boolean hasSequence() {
        return sequence != null;
    }

    /**
     * Null entries are dropped. A null or empty array clears the sequence, so hasSequence returns
     * false.
     */
    protected void setSequence(Message[] array) {
        if (array == null || array.length == 0) {
            this.sequence = null;
            return;
        }

        sequence = new LinkedList<Message>();
        for (Message message : array) if (message != null) sequence.add(message);
    }

    /**
     * Returns the stored list itself, so changes to it affect this object.
     */
    protected LinkedList<Message> getSequence() {
        return sequence;
    }

    /**
     * Stores the given list as is, without copying it or dropping null entries.
     */
    protected void setSequence(LinkedList<Message> seq) {
        this.sequence = seq;
    }

    /**
     * Преобразовывает исходящее сообщение к текстовому виду
     *
     * @return текстовый вид исходящего сообщения
     */
    public String toString() {
        if (outgoingMessage == null) return "";
        return outgoingMessage.toString();
    }

    /**
     * Преобразовывает исходящее сообщение к текстовому виду.
     * Этот метод можно использовать для протоколирования
     *
     * @return текстовый вид исходящего сообщения
     */
    public String toInfoString() {
        if (outgoingMessage == null) return "";
        return outgoingMessage.toInfoString();
    }

}
