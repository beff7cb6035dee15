package net.valrario.racer.web;

/** One entry of a person in an event, as the entries summary shows it. */
public class EntryBean {
  private Object eventNumber;
  private Object eventName;
  private int groupSize;
  private String group;
  private boolean alternate;

  public EntryBean(Object eventNumber, Object eventName, int groupSize,
      String group, boolean alternate) {
    this.eventNumber=eventNumber;
    this.eventName=eventName;
    this.groupSize=groupSize;
    this.group=group;
    this.alternate=alternate;
  }

  public Object getEventNumber() {
    return eventNumber;
  }

  public Object getEventName() {
    return eventName;
  }

  /** The group size of the event's competition; 0 for an individual event. */
  public int getGroupSize() {
    return groupSize;
  }

  /** The group within the event, or null for an individual entry. */
  public String getGroup() {
    return group;
  }

  public boolean isAlternate() {
    return alternate;
  }
}
