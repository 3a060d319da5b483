package biweekly.property;

/**
 * <p>
 * Defines the participation status for the calendar user specified by the
 * calendar property.
 * </p>
 */
public class ParticipationStatus extends Status {
	/**
	 * Any string is accepted and passed to Status, which supplies isNeedsAction().
	 */
	public ParticipationStatus(String status) {
		super(status);
	}
}
