/*
 * Runs a console program that shares NamedObject instances through a GenericAdapter connected to a
 * forwarder, and prints the additions, changes and deletions the adapter reports. main builds the
 * connection from the first four arguments. It publishes one object per extra argument by passing
 * "publish NAME" to processCommand. It then passes each non-blank input line to processCommand
 * until end of input or "quit", and shuts the adapter down. Objects this process created are kept
 * by name in _myObjects, so publishing the same name again publishes the same instance rather than
 * a new one.
 */
package com.cisco.caf.examples.adapter;

import com.cisco.caf.adapter.CAFObject;
import com.cisco.caf.adapter.GenericAdapter;
import com.cisco.caf.adapter.ObjectListener;
import com.cisco.caf.adapter.RouterConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Example of the GenericAdapter: shares named objects with the other copies of this program.
 * <br><br>
 * Usage: GenericAdapterExample forwarder port serviceID subServiceID [name...]
 * <br>
 * Publishes one object per name given, then reads commands: "publish NAME" publishes a new object
 * or publishes an existing one again, "delete NAME" deletes one, "quit" ends the program.
 */
public class GenericAdapterExample implements ObjectListener {

    /**
     * A shared object that carries a name.
     */
    public static class NamedObject extends CAFObject {
        /**
         * Defaults to empty so the no-argument prototype marshals to an empty byte array instead
         * of throwing on null.
         */
        private String _name = "";

        /**
         * Used to build the prototype instance passed to GenericAdapter in the constructor below.
         */
        public NamedObject() {
        }

        public NamedObject(String name) {
            _name = name;
        }

        public String getName() {
            return _name;
        }

        @Override
        public byte[] marshal() {
            // Encodes with the platform default charset, the same one unmarshal decodes with.
            return _name.getBytes();
        }

        @Override
        public void unmarshal(byte[] data) {
            _name = new String(data);
        }

        @Override
        public String toString() {
            // Shows the identifier beside the name, since separate objects can carry the same
            // name.
            return _name + " (" + getUuid() + ")";
        }
    }

    private GenericAdapter<NamedObject> _adapter;
    /**
     * Holds only objects created by this process, keyed by name; objects received from others are
     * reached through the adapter by UUID.
     */
    private Map<String, NamedObject> _myObjects = new HashMap<String, NamedObject>();

    public GenericAdapterExample(final String forwarder, final int port, final int serviceID, final int subServiceID) {
        RouterConnection rc = new RouterConnection() {
            public String getClientLabel() { return "generic-adapter"; }
            public String getForwarderAddr() { return forwarder; }
            public int getPort() { return port; }
            public String getUsername() { return ""; }
            public String getPassword() { return ""; }
            public String getLocalAddr() { return "127.0.0.1"; }
            public int getServiceID() { return serviceID; }
            public int getSubServiceID() { return subServiceID; }
        };
        // The empty NamedObject is the adapter's prototype; this object registers as the listener
        // right after the adapter is built.
        _adapter = new GenericAdapter<NamedObject>(new NamedObject(), rc);
        _adapter.addListener(this);
    }

    public void processCommand(String line) {
        // Splits at the first run of whitespace into at most two words, so a name may contain
        // spaces: "publish my thing" gives ["publish", "my thing"].
        String[] words = line.trim().split("\\s+", 2);
        if (words.length == 2 && words[0].equals("publish")) {
            NamedObject object = _myObjects.get(words[1]);
            // The first publish of a name creates and remembers the object; later ones publish the
            // stored instance again.
            if (object == null) {
                object = new NamedObject(words[1]);
                _myObjects.put(words[1], object);
            }
            _adapter.publish(object);
        } else if (words.length == 2 && words[0].equals("delete")) {
            // Removed from the map before the delete, so the name is forgotten even if the delete
            // throws.
            NamedObject object = _myObjects.remove(words[1]);
            try {
                // For a name not published here, a fresh NamedObject is passed; GenericAdapter
                // throws IllegalArgumentException for an object it does not hold
                // (GenericAdapterTest checks this), and the message is printed instead of ending
                // the program.
                _adapter.delete(object != null ? object : new NamedObject(words[1]));
            } catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
            }
        } else {
            // Any other input, including "publish" or "delete" with no name, prints the help.
            System.out.println("Commands: publish NAME, delete NAME, quit");
        }
    }

    public void shutdown() {
        _adapter.shutdown();
    }

    public void objectAdded(UUID objectId) {
        System.out.println("objectAdded: " + _adapter.getObject(objectId));
    }

    public void objectModified(UUID objectId) {
        System.out.println("objectModified: " + _adapter.getObject(objectId));
    }

    public void objectDeleted(UUID objectId) {
        // Prints only the id, because after a deletion getObject returns null, as the "deleted
        // null" event in GenericAdapterTest shows.
        System.out.println("objectDeleted: " + objectId);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.out.println("Usage: GenericAdapterExample forwarder port serviceID subServiceID [name...]");
            return;
        }
        // A non-numeric port or id throws NumberFormatException here, before any connection is
        // made.
        GenericAdapterExample example = new GenericAdapterExample(args[0], Integer.parseInt(args[1]),
                Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        for (int i = 4; i < args.length; i++) {
            example.processCommand("publish " + args[i]);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Stops at end of input or on a line that is "quit" after trimming; blank lines are
        // skipped instead of printing the help.
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (!line.trim().isEmpty()) {
                example.processCommand(line);
            }
        }
        example.shutdown();
        // Exits explicitly so the process ends regardless of any threads still running.
        System.exit(0);
    }
}
