package mobi.torvarix.smpp.sme.traffic;

import java.util.Calendar;

import mobi.torvarix.smpp.api.pdu.Message;

public abstract class AbstractTrafficController implements TrafficController{

    /**
     * Метод инициализации TrafficController.
     * @param configFileName путь к файлу конфигурации
     * @throws IllegalArgumentException ошибка загрузки конфигурации
     */
    public abstract void init(String configFileName) throws IllegalArgumentException;

    /**
     * Метод проверки сообщения на принадлежность класу регулируемых.
     * @param message сообщение для проверки
     * @return объект ответа содержащий STATUS и текст сообщения(due UCP - lock session message)
     * @see TrafficControllerCheckResponse
     */
    public abstract TrafficControllerCheckResponse checkMessage(Message message);

    /**
     * Метод получения текущей даты
     * @return текущую дату в виде целого числа(yyyyMMdd)
     */
    protected static long getCurrentRdate() {
        Calendar cal = Calendar.getInstance();
        // Packs the local date as year*10000 + month*100 + day, so a later day always compares
        // greater. Calendar months start at zero, hence the +1, and the cast keeps the product in
        // long.
        return (long) cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DATE);
    }
    
}
