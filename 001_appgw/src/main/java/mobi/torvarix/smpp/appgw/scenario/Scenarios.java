/*
 * Holds the scenarios configured for one SME address, keyed by scenario id, and tracks which one
 * of them is active. addScenario rejects a second active scenario and a repeated id, and activate
 * moves the active mark between stored scenarios. validate gathers the messages from each
 * scenario, and loadError is a flag kept for callers.
 */
package mobi.torvarix.smpp.appgw.scenario;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Scenarios {

  private String smeAddress = null;
  private Map<String, Scenario> scenarios = new HashMap<String, Scenario>(5);
  private String active = null;
  private boolean loadError = false;

  /**
   * The address is trimmed before it is stored, so " 1234 " is kept as "1234". Null or blank input
   * throws.
   */
  public Scenarios(String smeAddress) throws IllegalArgumentException
  {
    if(smeAddress == null || smeAddress.trim().length() == 0)
      throw new IllegalArgumentException("Invalid SME address '" + smeAddress + "'.");
    this.smeAddress = smeAddress.trim();
  }

  /**
   * A null scenario is ignored. The active check runs before the duplicate-id check, so an active
   * scenario with a repeated id reports the active conflict. Nothing is stored when either check
   * fails.
   */
  public void addScenario(Scenario scenario) throws IllegalArgumentException
  {
    if(scenario == null) return;
    if(active != null && scenario.isActive())
      throw new IllegalArgumentException("Active scenario already exists " + active + '.');
    if(scenarios.get(scenario.getId()) != null)
      throw new IllegalArgumentException("Scenario with ID=" + scenario.getId() + " already exists.");
    if(scenario.isActive())
      active = scenario.getId();
    scenarios.put(scenario.getId(), scenario);
  }

  public String getSmeAddress() {
    return smeAddress;
  }

  public Scenario getActiveScenario(){
    return getScenario(active);
  }

  public String getActiveScenarioId(){
    return active;
  }

  public Scenario getScenario(String id){
    return scenarios.get(id);
  }

  /**
   * An unknown id returns false and leaves the current active scenario unchanged. Otherwise the
   * current one is deactivated first, so if the new scenario's activate returns false, no scenario
   * remains active.
   */
  public boolean activate(String id){
    Scenario scenario = getScenario(id);
    if(scenario == null) return false;
    if(active != null){
      getScenario(active).deactivate();
      active = null;
    }
    boolean result = scenario.activate();
    if(result) active = id;
    return result;
  }

  public boolean isEmpty(){
    return scenarios.isEmpty();
  }

  public String toString(){
    StringBuilder sb = new StringBuilder(128);
    sb.append("\r\n------------------------------------------------------------------------------------------------------------------------------------\r\n");
    sb.append("SCENARIOS of address=").append(smeAddress).append("\r\n");
    for(Scenario s : scenarios.values()){
      sb.append(s.toString());
    }
    sb.append("END_SCENARIOS\r\n");
    sb.append("------------------------------------------------------------------------------------------------------------------------------------\r\n");
    return sb.toString();
  }

  /**
   * An empty map yields a single ERROR. In every case the list ends with an INFO line for the
   * address.
   */
  public List<ValidationMessage> validate(ScenarioErrorReporter reporter){
    List<ValidationMessage> result = new ArrayList<ValidationMessage>(1);

    if(scenarios.isEmpty())
      result.add(new ValidationMessage(ValidationMessage.Type.ERROR, smeAddress + " scenarios is empty."));
    else{
      for(Scenario s : scenarios.values()){
        result.addAll(s.validate(smeAddress, reporter));
      }
    }

    result.add(new ValidationMessage(ValidationMessage.Type.INFO, smeAddress + " scenarios validated."));
    return result;
  }

  public boolean isLoadError() {
    return loadError;
  }

  public void setLoadError(boolean loadError) {
    this.loadError = loadError;
  }
}
