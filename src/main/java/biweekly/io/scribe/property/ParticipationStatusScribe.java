/*
 * Converts PARTSTAT properties to and from text. It maps the vCal 1.0 spelling "NEEDS ACTION" to
 * and from the needs-action status; other versions and values go through the parent text scribe
 * unchanged.
 */
package biweekly.io.scribe.property;

import biweekly.ICalVersion;
import biweekly.io.WriteContext;
import biweekly.property.ParticipationStatus;

/**
 * <p>
 * Marshals {@link ParticipationStatus} properties.
 * </p>
 */
public class ParticipationStatusScribe extends TextPropertyScribe<ParticipationStatus> {
	public ParticipationStatusScribe() {
		super(ParticipationStatus.class, "PARTSTAT");
	}

	@Override
	protected String _writeText(ParticipationStatus property, WriteContext context) {
		if (context.getVersion() == ICalVersion.V1_0 && property.isNeedsAction()) {
			return "NEEDS ACTION";
		}
		return super._writeText(property, context);
	}

	@Override
	protected ParticipationStatus newInstance(String value, ICalVersion version) {
		// The match ignores case, so "needs action" read from a 1.0 file also becomes the standard
		// needs-action value.
		if (version == ICalVersion.V1_0 && "NEEDS ACTION".equalsIgnoreCase(value)) {
			return new ParticipationStatus(ParticipationStatus.needsAction().getValue());
		}
		return new ParticipationStatus(value);
	}
}
