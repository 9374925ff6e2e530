package com.cisco.caf.examples.cop;

/**
 * Interface for listeners to Units changes.
 */
public interface UnitsListener {
	/**
	 * Method called after a new unit has been added to the repository.
	 * @param unit the unit added
	 */
	public void unitAdded(Unit unit);

	/**
	 * Method called after a unit has been replaced in the repository.
	 * @param unit the replacing unit
	 */
	public void unitReplaced(Unit unit);

	/**
	 * Method called after a unit has been deleted from the repository.
	 * @param unit the unit deleted
	 */
	public void unitDeleted(Unit unit);
}
