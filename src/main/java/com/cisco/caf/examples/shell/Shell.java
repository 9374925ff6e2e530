/*
 * Runs an interactive command shell over the XMCP client library: main reads lines from standard
 * input and hands each to processCommand, which expands history shortcuts, matches the command by
 * prefix and drives the Client and its named Service objects. saveConfig persists settings and
 * services as shell commands in a file under the user's home directory. loadConfig, called from
 * the constructor, replays that file through processCommand with saving switched off. Forwarder
 * and discovery settings go to ClientConfigurationStore instead, after which the client is shut
 * down and fetched again from ClientAdapter. The shell registers itself as a listener on services
 * it publishes or subscribes and, when asked, on the client, and prints each callback it receives.
 */
package com.cisco.caf.examples.shell;

import com.cisco.caf.examples.shared.ClientAdapter;
import com.cisco.caf.examples.shared.ClientConfigurationStore;
import com.cisco.caf.sd.ServerDiscoverer;
import com.cisco.caf.xmcp.Attributes.Address;
import com.cisco.caf.xmcp.Attributes.TransportProtocol;
import com.cisco.caf.xmcp.Client;
import com.cisco.caf.xmcp.ClientConfiguration;
import com.cisco.caf.xmcp.ClientStateChangeListener;
import com.cisco.caf.xmcp.Service;
import com.cisco.caf.xmcp.ServiceStateChangeListener;
import com.cisco.caf.xmcp.SubscriptionMatchListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Example of using the XMCP Library.  The command line shell is primarily used
 * for testing and playing with the XMCP library.  There are lots of commands
 * for interacting with the XMCP library.  These include a discovery command,
 * creating, publishing, unpublishing, subscribing, and unsubscribing to services
 * and commands for changing the forwarder the clients talks to.
 * <br><br>
 * The shell persists its configuration in a file in the home directory
 * called shellConfiguration.xml
 * On startup the shell loads this file and on any configuration
 * changes the file gets updated.
 * <br><br>
 * When client events are enabled, client changes will show up as
 * messages on the command line.
 */
public class Shell implements ServiceStateChangeListener, SubscriptionMatchListener, ClientStateChangeListener {

    private final static Logger _logger = Logger.getLogger(Shell.class.getCanonicalName());
    /**
     * Command history, static and so shared by every Shell instance. processCommand appends each
     * executed line and the ! and !! shortcuts read it back, so commands replayed from the
     * configuration file at startup also appear here.
     */
    private static LinkedList<String> _history = new LinkedList<String>();
    /**
     * Set by ClientAdapter.getClient() in loadConfig and replaced after set forwarder or set
     * discovery; create service builds its services through whichever client is current at that
     * moment.
     */
    private Client _client;
    /**
     * A relative name; getStoreFileName places it in the user's home directory when it can.
     */
    private final static String CONFIG_FILE_NAME = "shellConfiguration.xml";
    /**
     * Maps the names typed in commands to their Service objects; saveConfig writes one create line
     * and one set line per entry, which is how the services survive a restart.
     */
    public Map<String, Service> _services = new HashMap<String, Service>();
    /**
     * Whether this shell is registered as client state listener; saveConfig writes a set client
     * line only when it is true.
     */
    private boolean _listenToClientEvents = false;

    /**
     *
     * @return the canonical path of the configuration file
     */
    private String getStoreFileName() {
        // Falls back to the bare file name, which then resolves against the working directory,
        // when user.home is unset or getCanonicalPath throws. For example, with user.home set to
        // /home/u the result is /home/u/shellConfiguration.xml.
        try {
            String userHome = System.getProperty("user.home");
            if (userHome != null) {
                return new File(userHome, CONFIG_FILE_NAME).getCanonicalPath();
            } else {
                _logger.info("No user.home is defined.");
                return CONFIG_FILE_NAME;
            }
        } catch (Exception e) {
            // The quoted braces are literal in the logger's message format, so the exception
            // message is printed between braces.
            _logger.log(Level.WARNING, "Could not construct file name '{'{0}'}'", e.getMessage());
            return CONFIG_FILE_NAME;
        }
    }

    /**
     *
     * @return true if listening to client events
     */
    public boolean getClientEventsEnabled() {
        return _listenToClientEvents;
    }

    /**
     * Setting this property to true will turn on listening to all clients
     * events (and display all the events on screen) and false will turn off
     * listening to the events.
     * @param state if true then listen to the clients events
     */
    public synchronized void setClientEventsEnabled(boolean state) {
        // Registers or unregisters this shell on the current client only, so _client must already
        // be set. The new state is then persisted through saveConfig, which does nothing while
        // loadConfig is replaying the file.
        _listenToClientEvents = state;
        if (_listenToClientEvents) {
            _client.addClientStateChangeListener(this);
            System.out.println("Enabled Client Events");
        } else {
            _client.removeClientStateChangeListner();
            System.out.println("Disabled Client Events");
        }
        saveConfig();
    }

    public Shell() {

        // Loading the configuration also obtains the client, which commands such as create and
        // publish use afterwards.
        loadConfig();
    }

    /**
     * Drops the rejected line from history so it can't be recalled by ! or !!. LinkedList.remove
     * takes out the first equal entry, so for a repeated line that is the oldest copy.
     */
    private void badCommand(String line) {
        _history.remove(line);
        System.out.println("Unknown command {" + line + "}");
    }
    /**
     * extractParameters
     * Description: This method will parse out a list of parameters from a
     * command line to a map of key, value pairs.
     * 		Parameter syntax is like this:
     * 		-par1=simpleValue -par2 = "quoted value" -par3="escaped \"value\""
     * @param st Tokenizer of space delimited tokens
     * @return a hash map of lower-cased keys and their values
     */
    private HashMap<String, String> extractParameters(StringTokenizer st) {
        // Rejoins the remaining tokens with one leading space each, so runs of spaces collapse to
        // a single space and the text always starts with a space. The parser below treats that
        // single space as its separator.
        StringBuilder buff = new StringBuilder();
        while (st.hasMoreTokens()) {
            buff.append(" ").append(st.nextToken());
        }
        String text = buff.toString();
        HashMap<String, String> map = new HashMap<String, String>();
        // Parser states: 0 seeks a dash, 1 reads the key, 2 waits for = after a key ended at a
        // space, 3 skips spaces before the value, 4 is inside a quoted value, 5 is inside a plain
        // value, 6 follows a backslash in a quoted value. Trace of ' -a=1 -b = "x y"': the dash
        // enters 1, a is the key, = goes to 3, 1 enters 5, and the space stores a=1 and returns to
        // 0. The next dash enters 1, b then a space goes to 2, = goes to 3, the space is skipped,
        // the quote enters 4, x y is collected and the closing quote stores b=x y.
        int state = 0;
        StringBuilder param = new StringBuilder();
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            switch (state) {
                case 0:
                    //looking for a -
                    if (text.charAt(i) == '-') {
                        state = 1;
                        param = new StringBuilder();
                        value = new StringBuilder();
                    }
                    break;

                case 1:
                    //looking for for a = or a space or a alpha-numeric
                    char next = text.charAt(i);
                    if (next == ' ') {
                        // A space before any key character is ignored, so '- a=1' still yields key
                        // a.
                        if (param.length() > 0) {
                            state = 2;
                        }
                    } else if (next == '=') {
                        // An = right after the dash leaves the key empty. An empty key passes
                        // every "x".startsWith(key) test in processCommand, so it is taken by the
                        // first option branch there.
                        state = 3;
                    } else {
                        param.append(next);
                    }
                    break;

                case 2:
                    //looking for a =
                    if (text.charAt(i) == '=') {
                        state = 3;
                    }
                    break;

                case 3:
                    //looking for " or ' or a character
                    next = text.charAt(i);
                    if (next == ' ') {
                        break;
                    }
                    // Single and double quotes are interchangeable: either one opens the value and
                    // either one closes it.
                    if (next == '\'') {
                        state = 4;
                    } else if (next == '"') {
                        state = 4;
                    } else {
                        value.append(next);
                        state = 5;
                    }
                    break;

                case 4:
                    //loooking for " or ' or \ or a character
                    next = text.charAt(i);
                    if (next == '\'' || next == '"') {
                        //found end of sequence
                        map.put(param.toString().toLowerCase(), value.toString());
                        state = 0;
                    } else if (next == '\\') {
                        //found escape sqeuence
                        state = 6;
                    } else {
                        //just another character
                        value.append(next);
                    }
                    break;

                case 5:
                    //looking at just a plain value
                    next = text.charAt(i);
                    // A plain value ends only at the next space, so a dash inside it, as in
                    // -i=-1.5, stays part of the value.
                    if (next == ' ') {
                        //found trailing space, end of sequence
                        map.put(param.toString().toLowerCase(), value.toString());
                        state = 0;
                    } else {
                        //just another character
                        value.append(next);
                    }
                    break;

                case 6:
                    //this is an escaped value
                    next = text.charAt(i);
                    // Known escapes map as in Java string literals. Any other escaped character, a
                    // backslash included, is kept as written without its backslash.
                    if (next == '\'') {
                        value.append("'");
                    } else if (next == '"') {
                        value.append("\"");
                    } else if (next == 'b') {
                        value.append("\b");
                    } else if (next == 't') {
                        value.append("\t");
                    } else if (next == 'r') {
                        value.append("\r");
                    } else if (next == 'n') {
                        value.append("\n");
                    } else if (next == 'f') {
                        value.append("\f");
                    } else {
                        value.append(next);
                    }
                    state = 4;
                    break;
            }
        }
        // Flushes a plain value that ran to the end of the text; the rejoin above adds no trailing
        // space, so without this the last unquoted option would be lost. If the same key is given
        // twice the later value wins, and callers walk the map in no fixed order.
        if (state == 5 && value.length() > 0) {
            map.put(param.toString().toLowerCase(), value.toString());
        }
        return map;
    }

    /**
     * The magic of it all; Takes in a command line and executes it.  Supports
     * lots of commands.
     * @param line a shell command
     */
    public void processCommand(String line) {
        // Every exception from parsing or from the library is caught at the end and printed, so a
        // malformed command, such as one missing a required token that makes nextToken throw,
        // never stops the shell. A line that fails after being recorded stays in history.
        try {
            StringTokenizer st = new StringTokenizer(line, " ");
            String command = st.nextToken();
            // !! recalls the newest history entry, and so does any token starting with !!. An
            // empty history makes getLast throw, which the outer catch reports.
            if (command.startsWith("!!")) {
                line = _history.getLast();
                st = new StringTokenizer(line, " ");
                command = st.nextToken();
            } else if (command.startsWith("!") && command.length() > 1) {
                String value = command.substring(1);
                try {
                    // redo the command at the given history position
                    int index = Integer.valueOf(value);
                    if (index < _history.size()) {
                        line = _history.get(index);
                        st = new StringTokenizer(line, " ");
                        command = st.nextToken();
                        value = null;
                    }
                } catch (Exception e) {
                    // redo the command with matching the prefix
                    value = line.substring(1);
                    for (int i = _history.size() - 1; i >= 0; i--) {
                        String temp = _history.get(i);
                        if (temp.startsWith(value)) {
                            line = temp;
                            st = new StringTokenizer(line, " ");
                            command = st.nextToken();
                            value = null;
                            break;
                        }
                    }
                }
            }
            // The expanded line is recorded before dispatch. Branches that reject it, through
            // badCommand or a not-found message, take it out again.
            _history.add(line);

            // This is mostly for testing, it takes a line and convets it
            // into a list of command spaces value pairs
            if ("test".startsWith(command)) {
                HashMap<String, String> result = extractParameters(st);
                System.out.println("Results");
                for (String key : result.keySet()) {
                    System.out.println("\t" + key + "=" + result.get(key));
                }
            } // print help info
            else if ("help".startsWith(command)) {
                System.out.println("=======SHELL COMMANDS=======");
                System.out.println("[] denotes required parameters, <> denotes optional parameters and | seperates possible values");
                System.out.println("publish [name] --> publish the named service");
                System.out.println("\t\t\t<-v=[local|learned]>  --> optionall set visibility (def= local)");
                System.out.println("\t\t\t<-t=[unauthenticated|authenticated]> --> optionally set if unauthenticated clients can see the service (def=auth)");

                System.out.println("unpublish [name] --> unpublish the named service");
                System.out.println("\t\t\t<-r=[owner|network]> --> optionally set the reason (def=owner)");

                System.out.println("subscribe [name] --> subscribe the named service");
                System.out.println("\t\t\t<-v=[local|learned]> --> optionally set the visibility (def= local)");
                System.out.println("\t\t\t<-t=[authenticated|unauthenticated]> --> optionally set if unauthenticated clietns can see the service (def=auth)");

                System.out.println("unsubscribe [name] --> unsubscribe to service named");

                System.out.println("clear history --> clears the history buffer");
                System.out.println("set client -events=[true|false] --> enables or disables listening to client events");
                System.out.println("set forwarder --> sets various parameters of the forwarder");
                System.out.println("\t\t\t-v=x.y  --> set the XMCP version as x.y (def=2.0)");
                System.out.println("\t\t\t-a=address<:port> --> set the address and port to the forwarder");
                System.out.println("\t\t\t[-d=domain|-l=clientLabel] --> optionally inlcude either a domain for version 2.0 or clientLabel for 1.0");
                System.out.println("\t\t\t<-u=userName -p=password> --> optionally specify a user name and password for accessing the forwarder");

                System.out.println("create service [name] --> create a new service with the given name");
                System.out.println("\t\t\t<-i=[serviceID|ANY].[subServiceID|ANY]> --> Optionally set the service and subservice id (def = ANY)");

                System.out.println("set service [name] --> set one or more attributes for the named service");
                System.out.println("\t\t\t<-i=[ANY|a.b.c.d]> --> optional instance of the service");
                System.out.println("\t\t\t<-p=[UDP|TCP]> --> optional transport protocol of the service");
                System.out.println("\t\t\t<-a=address:port> --> optional ip address and port of the service");
                System.out.println("\t\t\t<-d=\"Quoted Text\"> --> optional opaque data of the service");
                System.out.println("\t\t\t<-s=[n]> --> optional opaque data of the service set to a string of size 'n'");

                System.out.println("set pagesize [size] --> sets pagesize for client messages (max=10)");
                System.out.println("set discovery  --> setup service discovery with the following optional parameters");
                System.out.println("\t\t\t-v=x.y  --> set the XMCP version as x.y (def=2.0)");
                System.out.println("\t\t\t<-u=user Name> --> sets the user name for the forwarder");
                System.out.println("\t\t\t<-p=password> --> sets the users password");
                System.out.println("\t\t\t[-d=domain|-l=clientLabel] --> optionally inlcude either a domain for version 2.0 or clientLabel for 1.0");
                System.out.println("\t\t\t<-a=address> --> sets the address of a dhcp server");
                System.out.println("\t\t\t<-h=hardwareType> --> sets the hardware type for the dhcp server (integer)");
                System.out.println("\t\t\t<-ha=hardwareAddress> --> sets the hardware address of the dhcp sever");
                System.out.println("\t\t\t<-g=default gateway Address> --> sets the address of the clients default gateway");
                System.out.println("\t\t\t<-n=Forwarder DNS Name> --> sets the name of the forwarder to resolve via DNS");
                System.out.println("\t\t\t<-s=[address:port]<,[address:port]...>> --> sets a list of DNS servers to try");

                System.out.println("set debug [true | false] --> sets the debug state of the client");
                System.out.println("show client events --> shows if client events are enabled or not");
                System.out.println("show debug --> shows the debug state of the client");
                System.out.println("show forwarder --> shows the current forwarder settings and status");
                System.out.println("show service [name] --> show detailed information about service [name]");
                System.out.println("show services --> show list of defined services");
                System.out.println("remove service [name] --> remove the service named [name]");
                System.out.println("remove services --> remove all services");
                System.out.println("help --> prints this message");
                System.out.println("exit --> exits program");
                System.out.println("exit [2: removed flag?] --> exits program with given flag set");
                System.out.println("!! --> repeat last command");
                System.out.println("history --> show listory of commands");
                System.out.println("!# --> execute the command from the '#' position in history");
                System.out.println("!command --> execute the last command that matches the 'command' string");
                System.out.println("NOTE: you can use shortened names for the command tokens such as hi for [hi]istory");
            } //create the named service or replaces the service with the same name
            else if ("create".startsWith(command)) {
                // create service NAME overwrites any map entry already stored under NAME.
                String value = st.nextToken();
                if ("service".startsWith(value)) {
                    String name = st.nextToken();
                    int serviceID = Service.ANY_SERVICE_ID;
                    int subServiceID = Service.ANY_SUBSERVICE_ID;

                    HashMap<String, String> params = extractParameters(st);

                    for (String key : params.keySet()) {
                        value = params.get(key);
                        if ("i".startsWith(key)) {
                            // -i needs both parts, as in 5.ANY, which gives service ID 5 and the
                            // library's any-subservice constant. A value without a dot makes x[1]
                            // throw, and the outer catch then skips creating the service.
                            String[] x = value.split("\\x2e");
                            if (!"ANY".equalsIgnoreCase(x[0])) {
                                serviceID = Integer.parseInt(x[0]);
                            }
                            if (!"ANY".equalsIgnoreCase(x[1])) {
                                subServiceID = Integer.parseInt(x[1]);
                            }
                        } else {
                            // An unknown option is reported and dropped from history, but the loop
                            // goes on and the service is still created.
                            badCommand(line);
                        }

                    }
                    // The new service gets a random instance and the chosen IDs; transport,
                    // address and data come later through set service. saveConfig records the
                    // result right away.
                    Service service = _client.createService();
                    service.generateRandomServiceInstance();
                    service.setServiceID(serviceID);
                    service.setSubServiceID(subServiceID);
                    _services.put(name, service);
                    saveConfig();
                } else {
                    badCommand(line);
                }
            } // clear out the history buffer
            else if ("clear".startsWith(command)) {
                String value = st.nextToken();
                if ("history".startsWith(value)) {
                    // The clear line itself is removed first, then everything else, so the history
                    // ends empty.
                    _history.remove(line);
                    _history.clear();
                } else {
                    badCommand(line);
                }
            } //show the history buffer
            else if ("history".startsWith(command)) {
                // history removes its own line, so the listing shows only commands worth rerunning
                // by number with !N.
                _history.remove(line);
                System.out.println("=======HISTORY========");
                for (int i = 0; i < _history.size(); i++) {
                    System.out.println(i + " " + _history.get(i));
                }
            } // shut down the client and exit
            else if ("exit".startsWith(command)) {
                // Only the text true, in any letter case, sets the flag, as Boolean.parseBoolean
                // does; any other token leaves it false. The client receives the flag before
                // shutdown, and System.exit then ends the process.
                boolean addFlag = false;
                if (st.hasMoreTokens()) {
                    addFlag = Boolean.parseBoolean(st.nextToken());
                }

                System.out.print("Shutting Down ...");
                if (_client != null) {
                    _client.hasRemovalReasonFlag(addFlag);
                    _client.shutdown();
                }
                System.out.println("Done.");
                System.exit(0);
            } // publish the named service
            else if ("publish".startsWith(command)) {
                String value = st.nextToken();
                Service service = _services.get(value);
                if (service != null) {
                    // The shell listens to both state changes and subscription matches of this
                    // service; serviceStateChanged unregisters it later.
                    service.addServiceStateChangeListener(this);
                    service.addSubscriptionMatchListener(this);

                    HashMap<String, String> params = extractParameters(st);


                    // Both flags stay null when their option is absent and reach publish as null.
                    // Here -t picks the trust flag from local or learned and -v the visibility
                    // flag from authenticated or unauthenticated, each by prefix. A value matching
                    // neither leaves the flag unchanged without an error.
                    Service.ServiceTrustFlag trustFlag = null;
                    Service.ServiceVisibilityFlag visibilityFlag = null;

                    for (String key : params.keySet()) {
                        value = params.get(key);
                        if ("t".startsWith(key)) {
                            if ("local".startsWith(value)) {
                                trustFlag = Service.ServiceTrustFlag.local;
                            } else if ("learned".startsWith(value)) {
                                trustFlag = Service.ServiceTrustFlag.learned;
                            }

                        } else if ("v".startsWith(key)) {
                            if ("authenticated".startsWith(value)) {
                                visibilityFlag = Service.ServiceVisibilityFlag.visibleToAuthenticatedClients;
                            } else if ("unauthenticated".startsWith(value)) {
                                visibilityFlag = Service.ServiceVisibilityFlag.visibleToUnauthenticatedClients;
                            }
                        } else {
                            badCommand(line);
                        }
                    }
                    service.publish(trustFlag, visibilityFlag);
                } else {
                    System.out.println("Can't find service {" + value + "}");
                    _history.remove(line);
                }
            } //unpublish the the named service
            else if ("unpublish".startsWith(command)) {
                String value = st.nextToken();
                Service service = _services.get(value);
                if (service != null) {

                    HashMap<String, String> params = extractParameters(st);
                    // Without -r the reason is doNotSend; -r=o picks withdrawByOwner and -r=n
                    // picks networkOutage.
                    Service.ServiceRemovalReason reason = Service.ServiceRemovalReason.doNotSend;
                    for (String key : params.keySet()) {
                        value = params.get(key);
                        if ("r".startsWith(key)) {
                            if ("owner".startsWith(value)) {
                                reason = Service.ServiceRemovalReason.withdrawByOwner;
                            } else if ("network".startsWith(value)) {
                                reason = Service.ServiceRemovalReason.networkOutage;
                            } else {
                                badCommand(line);
                            }
                        } else {
                            badCommand(line);
                        }
                    }

                    service.unPublish(reason);
                } else {
                    System.out.println("Can't find service {" + value + "}");
                    _history.remove(line);
                }
            } // subscribe to the named service
            else if ("subscribe".startsWith(command)) {
                String value = st.nextToken();
                Service service = _services.get(value);
                if (service != null) {
                    // Registers both listeners as publish does; the -t and -v options below follow
                    // the same rules as in the publish branch.
                    service.addSubscriptionMatchListener(this);
                    service.addServiceStateChangeListener(this);

                    HashMap<String, String> params = extractParameters(st);
                    Service.ServiceTrustFlag trustFlag = null;
                    Service.ServiceVisibilityFlag visibilityFlag = null;

                    for (String key : params.keySet()) {
                        value = params.get(key);
                        if ("t".startsWith(key)) {
                            if ("local".startsWith(value)) {
                                trustFlag = Service.ServiceTrustFlag.local;
                            } else if ("learned".startsWith(value)) {
                                trustFlag = Service.ServiceTrustFlag.learned;
                            }
                        } else if ("v".startsWith(key)) {
                            if ("authenticated".startsWith(value)) {
                                visibilityFlag = Service.ServiceVisibilityFlag.visibleToAuthenticatedClients;
                            } else if ("unauthenticated".startsWith(value)) {
                                visibilityFlag = Service.ServiceVisibilityFlag.visibleToUnauthenticatedClients;
                            }
                        } else {
                            badCommand(line);
                        }
                    }
                    service.subscribe(trustFlag, visibilityFlag);
                } else {
                    System.out.println("Can't find service {" + value + "}");
                    _history.remove(line);
                }
            } // unsubscribe from the named service
            else if ("unsubscribe".startsWith(command)) {
                String value = st.nextToken();
                Service service = _services.get(value);
                if (service != null) {
                    // Only the subscription is dropped. The service stays in the map, and
                    // serviceStateChanged removes the listeners if an unSubscribed state arrives.
                    service.unSubscribe();

                } else {
                    System.out.println("Can't find service {" + value + "}");
                    _history.remove(line);
                }
            } else if ("get".startsWith(command)) {
                String value = st.nextToken();
                if ("defaultDNS".startsWith(value)) {
                    // get defaultDNS only prints what ServerDiscoverer reports; nothing is stored.
                    String[] servers = ServerDiscoverer.getDefaultDNSServers();
                    System.out.println("Default DNS Servers:");
                    for (String s : servers) {
                        System.out.println(s);
                    }
                } else {
                    badCommand(line);
                }
            } else if ("set".startsWith(command)) {
                String value = st.nextToken();
                if ("discovery".startsWith(value)) {
                    // Discovery settings go to ClientConfigurationStore, not to this shell's file,
                    // so saveConfig is not called in this branch.
                    ClientConfigurationStore store = ClientConfigurationStore.getInstance();

                    HashMap<String, String> params = extractParameters(st);
                    for (String key : params.keySet()) {
                        value = params.get(key);
                        if ("v".startsWith(key)) {
                            // -v=2.0 stores major 2 and minor 0. A value without a dot makes x[1]
                            // throw, and the outer catch then skips the save and the restart
                            // below.
                            String[] x = value.split("\\x2e");
                            store.setProp("Version Major", x[0]);
                            store.setProp("Version Minor", x[1]);
                        } else if ("a".startsWith(key)) {
                            store.setProp("DHCP Address", value);
                        } else if ("d".startsWith(key)) {
                            store.setProp("Domain (2.0)", value);
                        } else if ("u".startsWith(key)) {
                            store.setProp("Username", value);
                        } else if ("p".startsWith(key)) {
                            store.setProp("Password", value);
                        } else if ("l".startsWith(key)) {
                            store.setProp("Client Label (1.0)", value);
                        } else if ("h".equals(key)) {
                            store.setProp("DHCP hType", value);
                        } else if ("ha".startsWith(key)) {
                            store.setProp("DHCP Hardware Address", value);
                        } else if ("g".startsWith(key)) {
                            store.setProp("Default Gateway", value);
                        } else if ("s".startsWith(key)) {
                            store.setProp("DNS Servers", value);
                        } else if ("n".startsWith(key)) {
                            store.setProp("DNS Forwarder Name", value);
                        } else {
                            badCommand(line);
                        }
                    }
                    // Any set discovery call, even one with no options, turns discovery on in the
                    // store.
                    store.setProp("Service Discovery Enabled", "true");
                    store.saveProps();
                    //restart the client to pick up the values
                    if (_client != null) {
                        _client.shutdown();
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                    }
                    _client = ClientAdapter.getClient();
                } else if ("debug".startsWith(value)) {
                    value = st.nextToken();
                    boolean state = Boolean.parseBoolean(value);
                    Client.setDebug(state);
                    saveConfig();
                } else if ("forwarder".startsWith(value)) {

                    String major = "2";
                    String minor = "0";
                    String URL = "";
                    String userName = "";
                    String password = "";
                    String domain = "7177";
                    String clientLabel = "java-test";
                    String port = "5000";
                    String ipAddress = "172.18.153.34";

                    HashMap<String, String> params = extractParameters(st);
                    ClientConfigurationStore store = ClientConfigurationStore.getInstance();
                    for (String key : params.keySet()) {
                        value = params.get(key);
                        if ("v".startsWith(key)) {
                            String[] x = value.split("\\x2e");
                            store.setProp("Version Major", x[0]);
                            store.setProp("Version Minor", x[1]);
                        } else if ("a".startsWith(key)) {
                            // -a=host:9000 stores host as forwarder and 9000 as port. Without a
                            // colon only the forwarder is stored, and the port is left as it was
                            // in the store.
                            String[] x = value.split(":");
                            store.setProp("Forwarder", x[0]);
                            if (x.length > 1) {
                                store.setProp("Port", x[1]);
                            }
                        } else if ("d".startsWith(key)) {
                            store.setProp("Domain (2.0)", value);
                        } else if ("u".startsWith(key)) {
                            store.setProp("Username", value);
                        } else if ("p".startsWith(key)) {
                            store.setProp("Password", value);
                        } else if ("l".startsWith(key)) {
                            store.setProp("Client Label (1.0)", value);
                        } else {
                            badCommand(line);
                        }
                    }
                    // The properties are saved even when an unknown option was reported, and the
                    // client is then replaced as in set discovery.
                    store.saveProps();
                    //restart the client to pick up the values
                    if (_client != null) {
                        _client.shutdown();
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                    }
                    _client = ClientAdapter.getClient();
                } else if ("client".startsWith(value)) {

                    HashMap<String, String> params = extractParameters(st);
                    for (String key : params.keySet()) {
                        value = params.get(key);
                        // -events=true registers the shell on the client and any other value
                        // unregisters it; -e or -ev also work because of prefix matching.
                        if ("events".startsWith(key)) {
                            this.setClientEventsEnabled(Boolean.parseBoolean(value));
                        } else {
                            badCommand(line);
                        }
                    }
                } else if ("service".startsWith(value)) {
                    value = st.nextToken();
                    Service service = _services.get(value);
                    if (service != null) {
                        HashMap<String, String> params = extractParameters(st);
                        for (String key : params.keySet()) {
                            int part1 = -1, part2 = -1, part3 = -1, part4 = -1;
                            value = params.get(key);
                            if ("i".startsWith(key)) {

                                // ANY, in any letter case, selects the library's any-instance
                                // UUID; otherwise exactly four dot-separated integers are
                                // required.
                                if ("ANY".equalsIgnoreCase(value)) {
                                    service.setServiceInstance(Service.getAnyServiceInstance());
                                } else {
                                    String[] x = value.split("\\x2e");
                                    if (x.length != 4) {
                                        badCommand(line);
                                    } else {
                                        part1 = Integer.parseInt(x[0]);
                                        part2 = Integer.parseInt(x[1]);
                                        part3 = Integer.parseInt(x[2]);
                                        part4 = Integer.parseInt(x[3]);

                                        // Each pair of 32-bit ints becomes one 64-bit half of the
                                        // UUID, the inverse of the split in saveConfig. The mask
                                        // keeps a negative low int from sign-extending over the
                                        // high bits: parts 1 and -1 give 0x00000001FFFFFFFF,
                                        // whereas without the mask the OR would yield -1.
                                        long hi = ((long) part1 << 32) | (part2 & 0xFFFFFFFFL);
                                        long low = ((long) part3 << 32) | (part4 & 0xFFFFFFFFL);
                                        service.setServiceInstance(new UUID(hi, low));
                                    }
                                }
                            } else if ("p".startsWith(key)) {
                                // The value is matched by prefix against upper-case names and is
                                // not lower-cased by extractParameters, so -p=U and -p=TCP work
                                // but udp is rejected.
                                if ("UDP".startsWith(value)) {
                                    service.setTransportProtocol(TransportProtocol.UDP);
                                } else if ("TCP".startsWith(value)) {
                                    service.setTransportProtocol(TransportProtocol.TCP);
                                } else {
                                    badCommand(line);
                                }
                            } else if ("a".startsWith(key)) {
                                // -a requires host:port. The host may be a name, which InetAddress
                                // resolves, and a missing port makes x[1] throw into the outer
                                // catch.
                                String[] x = value.split(":");
                                byte[] addressBytes = InetAddress.getByName(x[0]).getAddress();
                                int port = Integer.parseInt(x[1]);
                                service.setTransportAddress(new Address(addressBytes, port));
                            } else if ("d".startsWith(key)) {
                                // The bytes use the platform default charset, the same one
                                // saveConfig uses to turn them back into text.
                                service.setServiceData(value.getBytes());
                            } else if ("s".startsWith(key)) {
                                // -s=N fills the data with N letters cycling from a to z: 28 gives
                                // the whole alphabet followed by ab, and 0 gives empty data.
                                StringBuilder buff = new StringBuilder();
                                int len = Integer.parseInt(value);
                                char letter = 'a';
                                for (int i = 0; i < len; i++) {
                                    buff.append(letter++);
                                    if (letter > 'z') {
                                        letter = 'a';
                                    }
                                }
                                service.setServiceData(buff.toString().getBytes());
                            } else {
                                badCommand(line);
                            }
                        }
                        // Saved once after all options, including any that were reported as bad.
                        saveConfig();
                    } else {
                        System.out.println("Can't find service {" + value + "}");
                        _history.remove(line);
                    }
                } else if ("pagesize".startsWith(value)) {
                    // pagesize takes one integer, and a non-number throws into the outer catch.
                    // The value is not written to the configuration file.
                    int pagesize = Integer.parseInt(st.nextToken());
                    _client.changePageSize(pagesize);
                } else {
                    badCommand(line);
                }
            } else if ("show".startsWith(command)) {
                String value = st.nextToken();
                if ("debug".startsWith(value)) {
                    // Debug is read through a static method of Client, not from the current client
                    // object.
                    System.out.println("Client debug is set to {" + Client.isDebug() + "}");
                } else if ("client".startsWith(value)) {
                    value = st.nextToken();
                    if ("events".startsWith(value)) {
                        if (_listenToClientEvents) {
                            System.out.println("Listenering to client events");
                        } else {
                            System.out.println("Ignoring client events");
                        }
                    } else {
                        badCommand(line);
                    }
                } else if ("forwarder".startsWith(value)) {
                    if (_client != null) {
                        ClientConfiguration config = _client.getConfiguration();
                        System.out.println("Forwarder:\n" + config.toString() + "\n"
                                + "\tstatus: " + _client.getState());
                    } else {
                        System.out.println("No forwarder is defined.  Use 'set forwarder' command to define one.");
                    }
                } else if ("services".startsWith(value)) {
                    // Matched by prefix, so show service NAME and show services both land here. A
                    // following token selects one service to print in full; otherwise every
                    // service is listed by name and state.
                    if (st.hasMoreTokens()) {
                        value = st.nextToken();
                        Service service = _services.get(value);
                        if (service == null) {
                            System.out.println("Service named {" + value + "} not found.");
                            _history.remove(line);
                        } else {
                            System.out.println("Service {" + value + "}\n======================");
                            System.out.println(service);
                        }
                    } else {
                        if (_services.size() > 0) {
                            System.out.println(_services.size() + " Services\n=======================");
                        } else {
                            System.out.println("No services are defined.");
                        }
                        for (String name : _services.keySet()) {
                            Service service = _services.get(name);
                            System.out.println("\t" + name + " " + service.getState());
                        }
                    }
                } else {
                    badCommand(line);
                }
            } else if ("remove".startsWith(command)) {
                String value = st.nextToken();
                // Both remove service NAME and remove services reach this branch. Each removed
                // service is destroyed through the current client before it leaves the map, and
                // the file is then rewritten.
                if ("services".startsWith(value)) {
                    if (st.hasMoreTokens()) {
                        value = st.nextToken();
                        Service service = _services.get(value);
                        if (service != null) {

                            _client.destroyService(service);
                            _services.remove(value);
                            saveConfig();
                        } else {
                            System.out.println("Service named {" + value + "} not found.");
                            _history.remove(line);
                        }

                    } else {
                        for (Service service : _services.values()) {
                            _client.destroyService(service);
                        }
                        _services.clear();
                        saveConfig();
                    }
                } else {
                    badCommand(line);
                }
            } // unknown command
            else {
                badCommand(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * True only while loadConfig replays the file. saveConfig then does nothing, because opening
     * the file for writing would truncate it while it is still being read, and because each
     * replayed command would otherwise trigger its own save.
     */
    private boolean loadingConfig = false;

    /**
     * This saves all the configuration changes to the config file.
     * At the moment it will wipe out anything already there.
     */
    public void saveConfig() {
        // Writes the state as shell commands that loadConfig later feeds back into processCommand:
        // the events line only when enabled, then debug, then a create line and a set line for
        // each service. The file is truncated and rewritten in full on each call, and errors are
        // printed.
        if (!loadingConfig) {
            try {
                BufferedWriter br = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getStoreFileName())));
                if(_listenToClientEvents){
                    br.write("set client -events=true\n");
                }
                br.write("set debug " + Client.isDebug() + "\n");

                for (String name : _services.keySet()) {
                    Service service = _services.get(name);
                    // The IDs are written as plain numbers, including the any constants; create
                    // service parses them back with parseInt because the text is not ANY.
                    br.write("create service " + name + " -i=" + service.getServiceID() + "." + service.getSubServiceID() + "\n");
                    TransportProtocol protocol = service.getTransportProtocol();
                    StringBuilder cmd = new StringBuilder("set service " + name);

                    if (protocol != null) {
                        cmd.append(" -p=").append(protocol);
                    }

                    Address address = service.getTransportAddress();
                    if (address != null) {
                        cmd.append(" -a=").append(address.getInetAddress().getHostAddress()).append(":").append(address.getPort());
                    }

                    byte[] data = service.getServiceData();
                    if (data != null) {
                        // The data is wrapped in single quotes so that spaces inside it survive
                        // the reload through extractParameters.
                        cmd.append(" -d='").append(new String(data)).append("'");
                    }

                    UUID instance = service.getServiceInstance();
                    int[] temp = new int[4];
                    // The instance UUID is split into four 32-bit ints, high half first. set
                    // service -i rebuilds it with masking, so negative parts round-trip.
                    long hi = instance.getMostSignificantBits();
                    long low = instance.getLeastSignificantBits();
                    temp[0] = (int) (hi >> 32);
                    temp[1] = (int) hi;
                    temp[2] = (int) (low >> 32);
                    temp[3] = (int) low;

                    cmd.append(" -i=").append(temp[0]).append(".").append(temp[1]).append(".").append(temp[2]).append(".").append(temp[3]);
                    cmd.append("\n");

                    br.write(cmd.toString());
                }
                br.close();
                // Reports the bare name, not the full path returned by getStoreFileName.
                System.out.println("Configuration saved to {" + CONFIG_FILE_NAME + "}");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the client before reading so that replayed commands such as create service have one. A
     * missing file, as on a first run, is ignored silently. Each non-empty line is echoed and run
     * as if typed, so it also enters history.
     */
    public final void loadConfig() {
        this.loadingConfig = true;
        _client = ClientAdapter.getClient();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(getStoreFileName())));
            while (true) {
                String line = in.readLine();
                if (line == null) {
                    break;
                }
                if (line.length() == 0) {
                    continue;
                }
                System.out.println(CONFIG_FILE_NAME + " -> " + line);
                processCommand(line);
            }
            in.close();
        } catch (FileNotFoundException ex) {
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Reset after the loop so later changes are saved again. processCommand catches its own
        // exceptions, so one bad line does not stop the replay.
        this.loadingConfig = false;

    }
    /**
     * Holds the single instance that main creates.
     */
    private static Shell _shell;

    /**
     * Reads standard input forever; only an exit command, typed or produced at end of input,
     * leaves the loop through System.exit.
     */
    public static void main(String[] args) {

        _shell = new Shell();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            try {
                System.out.print("Shell > ");
                String line = in.readLine();
                // The end of the input exits, as the exit command does
                if (line == null) {
                    line = "exit";
                }
                // Blank lines are skipped because processCommand needs at least one token. A line
                // of only spaces still reaches it, and the resulting nextToken failure is printed.
                if (line.length() > 0) {
                    _shell.processCommand(line);
                }
            } catch (Exception ex) {
                Logger.getLogger(Shell.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Prints the service on every change and drops the listeners that publish and subscribe added:
     * only the state listener after unPublished, and both listeners after unSubscribed.
     */
    @Override
    public void serviceStateChanged(Service service, Service.State state) {
        System.out.println("Service Changed->\n" + service.toString());
        if (state == Service.State.unPublished) {
            service.removeServiceStateChangeListener();
        }
        if (state == Service.State.unSubscribed) {
            service.removeServiceStateChangeListener();
            service.removeSubscriptionMatchListener();
        }
    }

    /**
     * Prints the matching service, not the subscription it matched.
     */
    @Override
    public void serviceFound(Service subscription, Service match) {
        System.out.println("Subscription Filter Matched ->\n" + match.toString());
    }

    /**
     * Prints the service that no longer matches the subscription.
     */
    @Override
    public void serviceLost(Service subscription, Service match) {
        System.out.println("Subscription Filter Lost ->\n" + match.toString());
    }

    /**
     * Fires only while client events are enabled, because setClientEventsEnabled is what registers
     * this shell on the client.
     */
    @Override
    public void clientStateChanged(Client client, Client.State state) {
        System.out.println(client.toString() + "\nChanged state to {" + state + "}");
    }
}
