/*
 * Holds an Executor's answer to one request: a Jump, or an ordered list of ResponseItems built
 * from strings or Message objects, plus a flag asking to close the session. The add methods create
 * the list on first use, so getData returns null until something has been added. The Jump
 * constructor never creates the list.
 */
package mobi.torvarix.smpp.appgw.scenario;

import java.util.ArrayList;
import java.util.List;

import mobi.torvarix.smpp.api.pdu.Message;

/**
 * Содержит ответ на запрос пользователя.
 */
public class ExecutorResponse {

  private Jump jump = null;
  
  private List<ResponseItem> data;
  private boolean closeSession = false;


  protected ExecutorResponse() {}

  public ExecutorResponse(Jump jump) {
    this.jump = jump;
  }

  /**
   * Конструктор класса.
   *
   * @param message сообщение которое будет отправлено пользователю.
   * @param closeSession признак необходимости завершения сессии.
   */
  public ExecutorResponse(String message, boolean closeSession) {
    this.closeSession = closeSession;
    add(message);
  }

  /**
   * Конструктор класса.
   *
   * @param closeSession признак необходимости завершения сессии.
   * @param messages сообщения которые будут отправлены пользователю.
   */
  public ExecutorResponse(boolean closeSession, String... messages) {
    this.closeSession = closeSession;
    for(String s:messages)
        add(s);
  }

    public ExecutorResponse(boolean closeSession, Message... messages){
        this.closeSession=closeSession;
        for(Message msg:messages)
            add(msg);
    }


    public void add(String message){
        if(data==null)data = new ArrayList<ResponseItem>(10);
        data.add(new ResponseItem(message));
    }
    public void add(Message message){
        if(data==null)data = new ArrayList<ResponseItem>(10);
        data.add(new ResponseItem(message));
    }

    /**
     * Appends the other response's items and shares the same ResponseItem objects; the other
     * response's jump and close flag are not taken over.
     */
    public void add(ExecutorResponse resp){
        if(data==null)data = new ArrayList<ResponseItem>(resp.data.size());
        for(ResponseItem item:resp.data)
          data.add(item);
    }

    /**
     * Replaces every item collected so far with the single error message, keeping the jump and the
     * close flag.
     */
    public void setErrorAnswer(Message msg){
        if(data != null)data.clear();
        add(msg);
    }






    public List<ResponseItem> getData() {
        return data;
    }

    /**
     * A response with no items and no jump counts as empty even when closeSession is true.
     */
    public boolean isEmpty() {
      return (data == null || data.isEmpty()) && jump == null;
    }

  public boolean isCloseSession() {
    return closeSession;
  }

  public void setCloseSession(boolean closeSession) {
    this.closeSession = closeSession;
  }

  public Jump getJump() {
    return jump;
  }
}
