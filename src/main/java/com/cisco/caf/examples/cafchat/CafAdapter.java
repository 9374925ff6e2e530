/*
 * Connects the chat program to CAF as a lazily created singleton. Construction subscribes to
 * service 638, subservice 1 through the shared ClientAdapter client with this object as listener.
 * publishUser publishes the whole chat state from CafChatMain.generateXML as UTF-8 under the
 * user's UUID, serviceFound hands each remote document to CafChatMain.parseXML, and serviceLost
 * asks Users to remove the user whose UUID was the lost instance.
 */
package com.cisco.caf.examples.cafchat;

import com.cisco.caf.examples.shared.ClientAdapter;
import com.cisco.caf.xmcp.Attributes.TransportProtocol;
import com.cisco.caf.xmcp.Client;
import com.cisco.caf.xmcp.Service;
import com.cisco.caf.xmcp.SubscriptionMatchListener;

import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

public class CafAdapter implements SubscriptionMatchListener {

    private static final Logger _logger = Logger.getLogger(CafAdapter.class.getCanonicalName());
    private static CafAdapter _instance = null;
    private static final int SERVICE_ID = 638;
    private static final int SUBSERVICE_ID = 1;
    private Client _client = null;
    private Service _cafSubscription = null;
    private Service _cafService = null;
    private String _transportAddress = "192.168.1.1";

    public static CafAdapter getInstance() {
        if (_instance == null) {
            _instance = new CafAdapter();
        }
        return _instance;
    }

    private CafAdapter() {
        _client = ClientAdapter.getClient();
        _cafSubscription = _client.createSubscription(SERVICE_ID, SUBSERVICE_ID);
        _cafSubscription.addSubscriptionMatchListener(this);
        _cafSubscription.subscribe();
    }

    public void publishUser(User user) {
        _logger.log(Level.FINER, "publishUser(user={0})", user);
        String serviceData = CafChatMain.getInstance().generateXML();
        _logger.log(Level.FINER, "serviceData={0}", serviceData);
        try {
            if (_cafService == null) {
                // Only the first call creates the publication, with this user's UUID as service
                // instance; later calls replace only the data, so the user argument is then used
                // just for logging.
                _cafService = _client.createPublication(SERVICE_ID, SUBSERVICE_ID, user.getUserId(), _transportAddress, 999, TransportProtocol.UDP, serviceData.getBytes(StandardCharsets.UTF_8));
                _cafService.addSubscriptionMatchListener(this);
            } else {
                _cafService.setServiceData(serviceData.getBytes(StandardCharsets.UTF_8));
            }
            // Each call republishes the full current document rather than a delta.
            _cafService.publish();
        } catch (UnknownHostException e) {
            _logger.log(Level.SEVERE, "publishUser()", e);
        }
    }

    public void unpublishUser(User user) {
        _logger.log(Level.FINER, "unpublishUser(user={0})", user);
        if (_cafService != null) {
            // The publication is kept, so a later publishUser republishes the same instance.
            _cafService.unPublish();
        }
    }

    @Override
    public void serviceFound(Service subscription, Service newService) {
        _logger.finer("serviceFound()");

        UUID userId = newService.getServiceInstance();
        _logger.log(Level.FINER, "UserId={0}", userId);

        // Decoded as UTF-8, the charset publishUser encodes with.
        String xmlDoc = new String(newService.getServiceData(), StandardCharsets.UTF_8);
        _logger.log(Level.FINEST, "xmlDoc={0}", xmlDoc);

        try {
            // A malformed document is logged and dropped; updates made before the error stay
            // applied.
            CafChatMain.getInstance().parseXML(xmlDoc);
        } catch (XMLStreamException e) {
            _logger.log(Level.SEVERE, "serviceFound()", e);
        }
    }

    @Override
    public void serviceLost(Service subscription, Service lostService) {
        _logger.finer("serviceLost()");

        UUID userId = lostService.getServiceInstance();
        _logger.log(Level.FINER, "UserId={0}", userId);

        // The instance UUID is a user id because publishUser publishes under user.getUserId().
        User user = Users.getInstance().getUser(userId);
        if (user != null) {
            Users.getInstance().notifyUserRemoved(user);
        } else {
            _logger.log(Level.SEVERE, "Unknown User: {0}", userId);
        }
    }

    public void shutdown() {
        _logger.finer("shutdown()");

        _cafSubscription = null;

        // Client is shut down and cleared; CafChatMain.shutdown calls this just before exiting.
        _client.shutdown();
        _client = null;
    }
}
