/*
 * Connects the local unit list to the xmcp service network. A subscription, opened when the
 * singleton is built, turns remote services that are found or lost into Units notifications. Each
 * local unit is published as its own service carrying the unit's XML. The map of publications,
 * keyed by unit id, lets a later publish update the same service instead of creating a new one.
 */
package com.cisco.caf.examples.cop;

import com.cisco.caf.examples.shared.ClientAdapter;
import com.cisco.caf.xmcp.Attributes.TransportProtocol;
import com.cisco.caf.xmcp.Client;
import com.cisco.caf.xmcp.Service;
import com.cisco.caf.xmcp.SubscriptionMatchListener;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

public class CafAdapter implements SubscriptionMatchListener {
  private static final Logger _logger = Logger.getLogger(CafAdapter.class.getCanonicalName());
  private static CafAdapter _instance = null;
  
  private static final int SERVICE_ID = 0x27d;
  private static final int SUBSERVICE_ID = 0x01;
  
  private Client _client = null;
  private Service _subscription = null;
  private String _transportAddress = "192.168.1.1"; 
  
  /**
   * One publication per unit id; an entry is added on the first publish and removed on unpublish.
   */
  private HashMap<UUID, Service> _serviceMap = new HashMap<UUID, Service>();

  public static CafAdapter getInstance() {
    if (_instance == null) {
      _instance = new CafAdapter();
    }
    return _instance;
  }

  private CafAdapter() {
    _client = ClientAdapter.getClient();
    // The subscription uses the same service and subservice ids as publishUnit, so it watches for
    // the kind of service this adapter publishes.
    _subscription = _client.createSubscription(SERVICE_ID, SUBSERVICE_ID, this);
    _subscription.subscribe();
  }

  public void publishUnit(Unit unit) {
    _logger.log(Level.FINER, "publishUnit(unit={0})", unit);
    String serviceData = unit.generateXML();
    _logger.log(Level.FINER, "serviceData={0}", serviceData);
    try {
      // A first publish for an id creates the service with the XML as its data; a repeat only
      // swaps the data before publishing again.
      Service service = _serviceMap.get(unit.getUnitId());
      if (service == null) {
        service = _client.createPublication(SERVICE_ID, SUBSERVICE_ID, unit.getUnitId(), _transportAddress, 999, TransportProtocol.UDP, serviceData.getBytes(), this);
        _serviceMap.put(unit.getUnitId(), service);
      }
      else {
        service.setServiceData(serviceData.getBytes());
      }
      service.publish();
    } catch (UnknownHostException e) {
      _logger.log(Level.SEVERE, "publishUnit()", e);
    }
  }

  public void unpublishUnit(Unit unit) {
    _logger.log(Level.FINER, "unpublishUnit(unit={0})", unit);
    Service service = _serviceMap.get(unit.getUnitId());
    // Unknown ids are ignored, so unpublishing twice, or unpublishing a unit never published, does
    // nothing.
    if (service != null) {
      _serviceMap.remove(unit.getUnitId());
      service.unPublish();
    }
  }

  @Override
  public void serviceFound(Service subscription, Service newService) {
    _logger.finer("serviceFound()");
    String xmlDoc = new String(newService.getServiceData());
    _logger.log(Level.FINEST, "xmlDoc={0}", xmlDoc);
    Units units = Units.getInstance();
    try {
      Unit unit = Unit.parseXML(xmlDoc);
      // An id Units already holds goes to notifyUnitReplaced and any other id goes to
      // notifyUnitAdded; data that fails to parse is only logged.
      if (units.getUnitById(unit.getUnitId()) != null) {
        units.notifyUnitReplaced(unit);
      }
      else {
        units.notifyUnitAdded(unit);
      }
    } catch (XMLStreamException e) {
      _logger.log(Level.SEVERE, "serviceFound()", e);
    }
  }

  @Override
  public void serviceLost(Service subscription, Service lostService) {
    _logger.finer("serviceLost()");
    UUID unitId = lostService.getServiceInstance();
    _logger.log(Level.FINER, "UnitId={0}", unitId);
    Units units = Units.getInstance();
    Unit unit = units.getUnitById(unitId);
    if (unit != null) {
      _logger.log(Level.FINEST, "Unit={0}", unit);
      units.notifyUnitDeleted(unit);
    }
  }
  
  public void shutdown() {
    _logger.finer("shutdown()");
    // Publications go first, then the subscription, then the client they were made from;
    // afterwards both fields are null, so this must be the last call on the adapter.
    for (Service service : _serviceMap.values()) {
      service.shutdown();
    }
    _subscription.removeSubscriptionMatchListener();
    _subscription.shutdown();
    _subscription = null;
    _client.shutdown();
    _client = null;
  }
}
