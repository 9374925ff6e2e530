package com.cisco.caf.examples.cop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * List of known units.
 */
public class Units implements Iterable<Unit> {
	private static final Logger _logger = Logger.getLogger(Units.class.getCanonicalName());
	
	private static Units _instance;
	public static Units getInstance() {
		if(_instance==null) {
			_instance = new Units();
		}
		return _instance;
	}
	
	/**
	 * _units and _unitIdMap must always hold the same units, with the map keyed by unitId. The
	 * list gives the index order used by getUnit(int), and the map gives lookup by id.
	 */
	private ArrayList<Unit> _units;
	private HashMap<UUID, Unit> _unitIdMap;

	private ArrayList<UnitsListener> _listeners;

	private Units() {
		_units = new ArrayList<Unit>();
		_unitIdMap = new HashMap<UUID, Unit>();
		_listeners = new ArrayList<UnitsListener>();
	}

	public int size() {
		return _units.size();
	}

	public List<Unit> getUnits() {
	  // This returns a copy, so callers can't change the stored list or break its match with the
	  // map.
	  return new ArrayList<Unit>(_units);
	}

	/**
	 * Adds a new unit to these units and propagates the update over CAF to
	 * other subscribers.  Gracefully fails if a unit with that Unit ID
	 * already exists.
	 * @param unit the new unit to add.
	 * @throws IllegalArgumentException if a Unit with that Unit ID already exists.
	 */
	public void addUnit(Unit unit) throws IllegalArgumentException {
		// The duplicate check comes before any change, so a rejected unit is neither stored nor
		// published.
		if(_unitIdMap.get(unit.getUnitId())!=null) {
			throw new IllegalArgumentException("Already a unit with Unit Id "+unit.getUnitId());
		}
		_units.add(unit);
		_unitIdMap.put(unit.getUnitId(), unit);
		CafAdapter.getInstance().publishUnit(unit);
	}

	/**
	 * Called by the CAF wrapper when an Added notification arrives to handle the update.
	 * @param unit the units for which an Added notification arrived.
	 */
	public void notifyUnitAdded(Unit unit) {
		_logger.log(Level.FINE, "Unit added: {0}", unit);
		// A notification for a known id replaces the stored unit. The incoming unit carries no
		// ownership flag, so the flag is taken from the unit held here. The replacement goes to
		// the end of the list, which shifts the indices of the units that came after the old
		// position.
		Unit existingUnit = _unitIdMap.get(unit.getUnitId());
		if(existingUnit!=null) {
			// Unit does not override equals, so this removes the exact instance held in the map,
			// not the incoming one.
			_units.remove(existingUnit);
			_unitIdMap.remove(existingUnit.getUnitId());
			unit.setMyUnit(existingUnit.isMyUnit());
		}
		_units.add(unit);
		_unitIdMap.put(unit.getUnitId(), unit);

		// Make copy of Listeners list so safe against modification as we iterate over it
		ArrayList<UnitsListener>tempListeners;
		// Listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners during its own callback.
		synchronized(_listeners) {
			tempListeners = new ArrayList<UnitsListener>(_listeners);
		}
		for(UnitsListener listener:tempListeners) {
			listener.unitAdded(unit);
		}
	}

	/**
	 * Replaces the specified unit by the provided new updated unit.  This is helpful for 
	 * updating the remote CAF repository with the current unit progress.
	 * @param unit the new unit to store.
	 */
	public void replaceUnit(Unit unit) {
		Unit replacedUnit = _unitIdMap.get(unit.getUnitId());
		if(replacedUnit!=null) {
			_units.remove(replacedUnit);
			_unitIdMap.remove(replacedUnit.getUnitId());
			unit.setMyUnit(replacedUnit.isMyUnit());
		}
		_units.add(unit);
		_unitIdMap.put(unit.getUnitId(), unit);
		CafAdapter.getInstance().publishUnit(unit);
	}

	/**
	 * Called by the CAF wrapper when an Updated notification arrives to handle the update.
	 * @param unit the unit which was modified.
	 */
	public void notifyUnitReplaced(Unit unit) {
		_logger.log(Level.FINE, "Unit replaced: {0}", unit);
		Unit replacedUnit = _unitIdMap.get(unit.getUnitId());
		if(replacedUnit!=null) {
			_units.remove(replacedUnit);
			unit.setMyUnit(replacedUnit.isMyUnit());
		}
		_units.add(unit);
		_unitIdMap.put(unit.getUnitId(), unit);

		// Make copy of Listeners list so safe against modification as we iterate over it
		ArrayList<UnitsListener>tempListeners;
		synchronized(_listeners) {
			tempListeners = new ArrayList<UnitsListener>(_listeners);
		}
		for(UnitsListener listener:tempListeners) {
			listener.unitReplaced(unit);
		}
	}

	/**
	 * Deletes the specified unit from these units and propagates the update over CAF to
	 * other subscribers.
	 * @param unit the unit to delete.
	 */
	public void deleteUnit(Unit unit) {
		// Removal from the list matches by instance, so pass the unit held here, such as one
		// returned by getUnitById.
		_units.remove(unit);
		_unitIdMap.remove(unit.getUnitId());
		CafAdapter.getInstance().unpublishUnit(unit);
	}

	/**
	 * Called by the CAF wrapper when a Deleted notification arrives to handle the update.
	 * @param unit the Unit for which a Deleted notification arrived.
	 */
	public void notifyUnitDeleted(Unit unit) {
		_logger.log(Level.FINE, "Unit deleted: {0}", unit);
		// The stored unit is removed by id, since the notified one may be another instance
		_units.remove(_unitIdMap.get(unit.getUnitId()));
		_unitIdMap.remove(unit.getUnitId());

		// Make copy of Listeners list so safe against modification as we iterate over it
		ArrayList<UnitsListener>tempListeners;
		synchronized(_listeners) {
			tempListeners = new ArrayList<UnitsListener>(_listeners);
		}
		for(UnitsListener listener:tempListeners) {
			listener.unitDeleted(unit);
		}
	}

	/**
	 * Retrieves the Unit at the specified index.
	 * @param ix location of unit to retrieve
	 * @return the unit located at that index.
	 * @throws ArrayIndexOutOfBoundsException if the index is out of range
	 */
	public Unit getUnit(int ix) throws ArrayIndexOutOfBoundsException {
		if(ix<0 || ix>=_units.size()) {
			throw new ArrayIndexOutOfBoundsException("Invalid index: "+ix);
		}
		return _units.get(ix);
	}
	
	/**
	 * Searches for a unit with the matching Unit ID and returns it if found.
	 * @param unitId the Unit ID to search for.
	 * @return the unit with that Unit ID, or null if not found.
	 */
	public Unit getUnitById(UUID unitId) {
		return _unitIdMap.get(unitId);
	}
	
	/**
	 * Adds a listener to be notified of any modifications to these units.
	 * @param listener the listener to notify.
	 * @see #addUnit(Unit)
	 * @see #notifyUnitAdded(Unit)
	 * @see #deleteUnit(Unit)
	 * @see #notifyUnitDeleted(Unit)
	 */
	public void addUnitsListener(UnitsListener listener) {
		synchronized(_listeners) {		
			_listeners.add(listener);
		}
	}
	
	/**
	 * Removes the specified listener, so it no longer has to be notified of subsequent modifications to units.
	 * @param listener the listener to remove.
	 */
	public void removeUnitsListener(UnitsListener listener) {
		synchronized(_listeners) {
			_listeners.remove(listener);
		}
	}

	@Override
	public Iterator<Unit> iterator() {
		// This iterates the live list, so changing the units during iteration throws
		// ConcurrentModificationException. Iterator.remove would drop a unit from the list only
		// and leave it in the id map.
		return _units.iterator();
	}
}
