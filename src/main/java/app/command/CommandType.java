package app.command;

/**
 * CommandSession.connect maps each constant to a command number; Groups and GroupOnly share one.
 */
public enum CommandType {
	/** Status updates */
	Status,
	/** Proxy groups */
	Groups,
	/** Log streaming */
	Log,
	/** Clash mode */
	ClashMode,
	/** Group-only updates */
	GroupOnly;
}
