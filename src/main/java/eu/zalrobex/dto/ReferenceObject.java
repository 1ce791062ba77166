package eu.zalrobex.dto;

/**
 * The non-exhaustive list of potential docking and undocking partners.
 *
 */
public enum ReferenceObject {

    /**
     * Reordering changes ordinal() values; renaming changes what valueOf() accepts.
     */
    VESSEL,
    TUG,
    ESCORT_TUG,
    PILOT,
    PILOT_BOAT,
    ICEBREAKER,
    AGENT,
    ARRIVAL_MOORER,
	DEPARTURE_MOORER,
    PASSENGER,
    SECURITY,
    PONTOONS_AND_FENDERS,
    BUNKER_VESSEL,
    SLUDGE_VESSEL,
    SLOP_VESSEL,
    FRESH_WATER_VESSEL

}
