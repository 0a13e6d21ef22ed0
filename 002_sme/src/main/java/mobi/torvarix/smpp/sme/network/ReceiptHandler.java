package mobi.torvarix.smpp.sme.network;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.sme.InitializationException;

/**
 * Интерфейс работы с квитанциями о доставке сообщений на мобильный телефон. Позволяет внешней системе обработать квитанцию
 * о доставки сообщения отправленного данным приложением.
 */
public interface ReceiptHandler {
    
    /**
     * Sets up the handler. A setup failure is signalled through InitializationException, declared
     * here so implementations can report it.
     */
    public void init() throws InitializationException;


    /**
     * Обрабатывает квитанцию о доставке сообщения, которое отправлено данным приложением на абонентский номер.
     * @param msg сообщение, содержащее информацию из квитанции.
     */
    public void handleReceipt(Message msg);
}
