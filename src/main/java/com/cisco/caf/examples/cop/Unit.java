/*
 * Holds one unit's state (names, destination, position, heading, speed, distance, fuel,
 * expendables, id and an ownership flag) and turns it into, and back from, a single self-closing
 * CopXmcp XML element. generateXML writes each field except the ownership flag as an attribute,
 * escaping the three strings through Utils. parseXML reads that element back into a new instance,
 * using one shared StAX factory and the Utils attribute helpers. The setters for the strings and
 * the id reject null, so a unit built through them always has all four set.
 */
package com.cisco.caf.examples.cop;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Classe représentant une unit.
 */
public class Unit {
    private static final Logger _logger = Logger.getLogger(Unit.class.getCanonicalName());
    /**
     * Built once when the class loads and shared by every parseXML call.
     */
    private static final XMLInputFactory _factory = createFactory();

    private static XMLInputFactory createFactory() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // External entities are switched off, and the resolver below answers any entity lookup
        // with an empty stream instead of loading content from elsewhere.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        factory.setXMLResolver(new XMLResolver() {
            @Override
            public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace) {
                return new ByteArrayInputStream(new byte[0]);
            }
        });
        return factory;
    }

    private String _unitName;
    private String _cmdrName;
    private String _destination;
    /**
     * Units made by the public constructor keep 0.0 here until a setter changes it.
     */
    private double _x = 0.0;
    private double _y = 0.0;
    private double _z = 0.0;
    private double _direction = 0.0;
    private double _speed = 0.0;
    private double _distanceToDestination = 0.0;
    private double _fuel = 0.0;
    private double _expendables = 0.0;
    private UUID _unitId;

    /**
     * Not written by generateXML, so every unit returned by parseXML starts with false here.
     */
    private boolean _isMyUnit;

    // Needed by parseXML()
    protected Unit() {
    }

    /**
     * The id is random, so two units built with identical names still get different ids.
     */
    public Unit(String unitName, String cmdrName, String destination, boolean isMine) {
        setUnitName(unitName);
        setCmdrName(cmdrName);
        setDestination(destination);
        setMyUnit(isMine);
        setUnitId(UUID.randomUUID());
    }

    /**
     * Returns an XML representation of this unit.
     * 
     * @return a string: the XML representation of this unit.
     */
    public String generateXML() {
        // Example output: a unit named R&D at x 12.5 gives <CopXmcp unitName='R&amp;D' … x='12.5'
        // … unitId='…' />.
        StringBuilder sb = new StringBuilder();
        sb.append("<CopXmcp");
        sb.append(" unitName='" + Utils.quoteSpecialCharacters(getUnitName()) + "'");
        sb.append(" cmdrName='" + Utils.quoteSpecialCharacters(getCmdrName()) + "'");
        sb.append(" dest='" + Utils.quoteSpecialCharacters(getDestination()) + "'");
        // Concatenation formats each double with Double.toString, so ten million is written as
        // 1.0E7, a form Double.parseDouble accepts in parseXML.
        sb.append(" x='" + getX() + "'");
        sb.append(" y='" + getY() + "'");
        sb.append(" z='" + getZ() + "'");
        sb.append(" dir='" + getDirection() + "'");
        sb.append(" speed='" + getSpeed() + "'");
        sb.append(" distance='" + getDistanceToDestination() + "'");
        sb.append(" fuel='" + getFuel() + "'");
        sb.append(" expendables='" + getExpendables() + "'");
        // A unit from the protected constructor that never received an id would throw
        // NullPointerException here.
        sb.append(" unitId='" + getUnitId().toString() + "'");
        sb.append(" />");

        return sb.toString();
    }

    /**
     * Parses an XML document and returns the unit described therein.
     * 
     * @param xmlDoc an XML string
     * @return the unit described by the XML document.
     * @throws XMLStreamException if the document is not a valid unit description.
     */
    public static Unit parseXML(String xmlDoc) throws XMLStreamException {
        // At FINER level the whole input document is logged.
        _logger.log(Level.FINER, "parseXML({0})", xmlDoc);

        StringReader stringReader = new StringReader(xmlDoc);
        XMLStreamReader rdr = _factory.createXMLStreamReader(stringReader);

        // Skip insignificant events before the first token
        int event = Utils.getNextSignificantEvent(rdr);
        _logger.log(Level.FINER, "event={0}", event);

        // Skip over the start of the document
        if (event == XMLStreamReader.START_DOCUMENT) {
            event = Utils.getNextSignificantEvent(rdr);
            _logger.log(Level.FINER, "event={0}", event);
        }

        // First significant event must be a start tag
        if (event != XMLStreamReader.START_ELEMENT) {
            throw new XMLStreamException("Expecting StartElement event");
        }
        _logger.log(Level.FINER, "Element tag={0}", rdr.getName().getLocalPart());
        // Only the local name is compared, so a namespace prefix on the tag does not cause a
        // rejection.
        if (!rdr.getName().getLocalPart().equals("CopXmcp")) {
            throw new XMLStreamException("Expecting <CopXmcp>");
        }

        // All attributes are read while the reader sits on the root start tag, and nothing after
        // that tag is read.
        Unit unit = new Unit();
        // A missing or empty attribute throws XMLStreamException. A non-numeric value throws
        // NumberFormatException instead, and a malformed id throws IllegalArgumentException from
        // UUID.fromString.
        unit.setUnitName(Utils.unquoteSpecialCharacters(Utils.getStringAttribute(rdr, "unitName")));
        unit.setCmdrName(Utils.unquoteSpecialCharacters(Utils.getStringAttribute(rdr, "cmdrName")));
        unit.setDestination(Utils.unquoteSpecialCharacters(Utils.getStringAttribute(rdr, "dest")));
        unit.setX(Utils.getDoubleAttribute(rdr, "x"));
        unit.setY(Utils.getDoubleAttribute(rdr, "y"));
        unit.setZ(Utils.getDoubleAttribute(rdr, "z"));
        unit.setDirection(Utils.getDoubleAttribute(rdr, "dir"));
        unit.setSpeed(Utils.getDoubleAttribute(rdr, "speed"));
        unit.setDistanceToDestination(Utils.getDoubleAttribute(rdr, "distance"));
        unit.setFuel(Utils.getDoubleAttribute(rdr, "fuel"));
        unit.setExpendables(Utils.getDoubleAttribute(rdr, "expendables"));
        unit.setUnitId(UUID.fromString(Utils.getStringAttribute(rdr, "unitId")));
        return unit;
    }

    @Override
    public String toString() {
        // Gives the text that Units prints in its FINE log messages for added, replaced and
        // deleted units. Direction and id are not included.
        StringBuilder sb = new StringBuilder("Unit{");
        sb.append("name=").append(_unitName);
        sb.append(", cmdr=").append(_cmdrName);
        sb.append(", dest=").append(_destination);
        sb.append(", x=").append(_x);
        sb.append(", y=").append(_y);
        sb.append(", z=").append(_z);
        sb.append(", speed=").append(_speed);
        sb.append(", dist=").append(_distanceToDestination);
        sb.append(", fuel=").append(_fuel);
        sb.append(", expendables=").append(_expendables);
        sb.append(", isMine=").append(_isMyUnit);
        sb.append("}");
        return sb.toString();
    }

    public String getUnitName() {
        return _unitName;
    };
    
    public void setUnitName(String unitName) {
        // Rejecting null here keeps generateXML from failing, because quoteSpecialCharacters reads
        // the length of its input.
        if (unitName == null)
            throw new IllegalArgumentException("null argument");
        this._unitName = unitName;
    }

    public String getCmdrName() {
        return _cmdrName;
    }

    public void setCmdrName(String cmdrName) {
        if (cmdrName == null)
            throw new IllegalArgumentException("null argument");
        this._cmdrName = cmdrName;
    }

    public String getDestination() {
        return _destination;
    }

    public void setDestination(String destination) {
        if (destination == null)
            throw new IllegalArgumentException("null argument");
        this._destination = destination;
    }

    public double getX() {
        return _x;
    }

    public void setX(double x) {
        this._x = x;
    }

    public double getY() {
        return _y;
    }

    public void setY(double y) {
        this._y = y;
    }

    public double getZ() {
        return _z;
    }

    public void setZ(double z) {
        this._z = z;
    }

    public double getDirection() {
        return _direction;
    }

    public void setDirection(double direction) {
        this._direction = direction;
    }

    public double getSpeed() {
        return _speed;
    }

    public void setSpeed(double speed) {
        this._speed = speed;
    }

    public double getDistanceToDestination() {
        return _distanceToDestination;
    }

    public void setDistanceToDestination(double distanceToDestination) {
        this._distanceToDestination = distanceToDestination;
    }

    public double getFuel() {
        return _fuel;
    }

    public void setFuel(double fuel) {
        this._fuel = fuel;
    }

    public double getExpendables() {
        return _expendables;
    }

    public void setExpendables(double expendables) {
        this._expendables = expendables;
    }

    public UUID getUnitId() {
        return _unitId;
    }

    public void setUnitId(UUID unitId) {
        // The id must be non-null because generateXML calls toString on it.
        if (unitId == null)
            throw new IllegalArgumentException("null argument");
        this._unitId = unitId;
    }

    public boolean isMyUnit() {
        return _isMyUnit;
    }

    public void setMyUnit(boolean isMyUnit) {
        // parseXML never sets this flag, so it can only come from the constructor or from a later
        // call to this setter.
        this._isMyUnit = isMyUnit;
    }
}
