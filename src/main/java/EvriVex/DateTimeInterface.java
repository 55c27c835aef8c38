package EvriVex;

/**
 * Receives the progress and result of IPMIDateTimeControl's get and set tasks; the status codes
 * are listed in DateTimePanel.updateStatus.
 */
public interface DateTimeInterface {
    void updateStatus(int status, Object obj);
}
