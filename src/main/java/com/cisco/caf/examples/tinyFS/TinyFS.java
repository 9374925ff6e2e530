/*
 * A small example that subscribes to a file-manager service type and publishes one service for
 * each command-line argument, each service carrying a file name. The constructor gets one Client
 * and subscribes on it with any service instance. createFile publishes services with random
 * instances on the same Client, using the same service and sub-service IDs. This object is
 * registered as the listener on the subscription and on every published service, so matches,
 * losses and state changes are printed by the callbacks below. Those callbacks also detach the
 * listeners once a service is unpublished or unsubscribed.
 */
package com.cisco.caf.examples.tinyFS;

import com.cisco.caf.xmcp.Attributes.Address;
import com.cisco.caf.xmcp.Attributes.TransportProtocol;
import com.cisco.caf.xmcp.Client;
import com.cisco.caf.xmcp.ClientStateChangeListener;
import com.cisco.caf.xmcp.Service;
import com.cisco.caf.xmcp.ServiceStateChangeListener;
import com.cisco.caf.xmcp.SubscriptionMatchListener;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TinyFS implements ServiceStateChangeListener, SubscriptionMatchListener, ClientStateChangeListener{

    /**
     * These values are passed to Client.getInstance when the constructor runs, because field
     * initializers run before the constructor body.
     */
    String        ipAddress        = "";
    int           port             = 5000;
    String        userName         = "";
    String        password         = "";
    String        clientLabel      = "";
    String        rootName         = "/";
    /**
     * The subscription and every service published by createFile use this pair of IDs.
     */
    int           serviceID        = 100; // A common ID for the file manager
    int           subServiceID     = 1;   // a common sub-service ID for the file manager

    private Client _client;

    public TinyFS(){
      // Every service made by this object, subscribed or published, is created on this one Client.
      _client = Client.getInstance(ipAddress, port, userName, password, clientLabel);

      Service directoryService = _client.createService();
      // The subscription accepts any instance of the ID pair, whereas createFile gives each
      // published service its own random instance.
      directoryService.setServiceInstance(Service.getAnyServiceInstance());
      directoryService.setServiceID(serviceID);
      directoryService.setSubServiceID(subServiceID);
      // This object receives both the matches and the state changes of the subscription, which is
      // why serviceStateChanged also removes the match listener.
      directoryService.addSubscriptionMatchListener(this);
      directoryService.addServiceStateChangeListener(this);
      directoryService.subscribe();
    }

    /*
     * Publish a new file service on the network; always returns null
     */
    File createFile(String name){
        Service fileService = _client.createService();
        fileService.generateRandomServiceInstance();
        fileService.setServiceID(serviceID);
        fileService.setSubServiceID(subServiceID);
        fileService.setTransportProtocol(TransportProtocol.TCP);
        try{
            // The string is an address literal, so getByName parses it without a lookup; if it
            // ever failed, the handler below only logs it and the service is never published.
            byte[] addressBytes = InetAddress.getByName("192.168.1.1").getAddress();
            // Every file service advertises the same address and port 8080, so only the service
            // data tells them apart.
            fileService.setTransportAddress(new Address(addressBytes, 8080));
            // The service data is the name followed by a colon, e.g. "notes.txt" becomes the bytes
            // of "notes.txt:" in the platform's default charset.
            String header = name+":";
            fileService.setServiceData(header.getBytes());
            // The listener is attached before publish() so that this object sees the new service's
            // state changes, including the unPublished state that detaches it again.
            fileService.addServiceStateChangeListener(this);
            fileService.publish();
        }
        catch(UnknownHostException ex){
            Logger.getLogger(TinyFS.class.getName()).log(Level.SEVERE, null, ex);
        }
        return(null);
    }

        /**
         * Subscription starts first in the constructor, then each argument is published in order;
         * with no arguments only the subscription is made.
         */
        public static void main(String[] args) {
            TinyFS fs = new TinyFS();
            for (String name : args) {
                fs.createFile(name);
            }
        }

     /* (non-Javadoc)
     * @see com.cisco.caf.xmcp.ServiceStateChangeListener#serviceStateChanged(com.cisco.caf.xmcp.Service, com.cisco.caf.xmcp.Service.State)
     */
    @Override
    public void serviceStateChanged(Service service, Service.State state) {
      System.out.println("Service Changed->\n" + service.toString());
      //Handle a service state changed event here
      if (state == Service.State.unPublished) {
        service.removeServiceStateChangeListener();
      }

      // A subscription carries both listeners from the constructor, so both are removed when it
      // ends.
      if (state == Service.State.unSubscribed) {
        service.removeServiceStateChangeListener();
        service.removeSubscriptionMatchListener();
      }
    }

    @Override
    public void serviceFound(Service subscription, Service match){
      System.out.println("Subscription Filter Matched ->\n" + match.toString());
    }

    @Override
    public void serviceLost(Service subscription, Service match){
      System.out.println("Subscription Filter Lost ->\n" + match.toString());
    }

    @Override
    public void clientStateChanged(Client client, Client.State state){
        System.out.println(client.toString() + "\nChanged state to {" + state + "}");
    }

}
