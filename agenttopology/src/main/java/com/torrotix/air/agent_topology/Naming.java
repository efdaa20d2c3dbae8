/*
 * Holds the fixed names that the agent topology code shares: message property keys and event type
 * values, id prefixes and ActiveMQ destinations. It also holds helpers that derive server, relay
 * and agent ids from JMS selectors, broker names and connection client ids. Client ids are matched
 * against two regular expressions that capture the id segment just before a trailing "_outbound".
 * Broker names are checked against the prefix and length rules in isServerId and isRelayId.
 * Everything is static and the class cannot be instantiated.
 */
package com.torrotix.air.agent_topology;

import com.torrotix.commons.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.Destination;

import org.apache.activemq.advisory.AdvisorySupport;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;

final class Naming {

    static final String EVENT_TYPE = "event_type_name";
    static final String ONLINE = "AgentManager.AgentOnlineEvent";
    static final String OFFLINE = "AgentManager.AgentOfflineEvent";
    static final String RELAY_INFO_EVENT = "AgentManager.RelayInfoEvent";
    static final String SERVER_ID = "AgentManager.ServerId";
    static final String RELAY_ID = "AgentManager.RelayId";
    static final String AGENT_ID = "AgentManager.EndpointId";
    static final String TIMESTAMP = "AgentManager.Timestamp";
    static final String RELAY_NAME = "AgentManager.RelayName";
    static final String RELAY_VERSION = "AgentManager.RelayVersion";
    static final String RELAY_HOSTNAME = "AgentManager.RelayHostname";
    static final String RELAY_HOST_JMS_PORT = "AgentManager.RelayHostJmsPort";
    static final String RELAY_NETWORK_INTERFACES = "AgentManager.RelayNetworkInterfaces";
    static final String RELAY_NIC_JSON_NAME = "name";
    static final String RELAY_NIC_JSON_HOSTNAME = "hostname";
    static final String RELAY_NIC_JSON_IPADDR = "ipaddr";

    static final String serverPrefix = "server-";
    static final String relayPrefix = "agentRelay-";

    /**
     * Example: "b_agentRelay-r1_outbound" matches with group 1 "agentRelay-r1". The suffix after
     * the prefix must be non-empty and free of underscores.
     */
    static final Pattern relayConnectionPattern =
            Pattern.compile(".*_(" + relayPrefix + "[^_]+)_outbound$");

    /**
     * The greedy leading .* makes the last "_server..." segment before "_outbound" the one
     * captured. Group 2 holds the optional "-suffix".
     */
    static final Pattern serverConnectionPattern =
            Pattern.compile(".*_(server(-[^_]+)?)_outbound$");



    /**
     * Returns the agent id from the given selector, or null if not found.
     */
    static AgentId getAgentIdFromSelector(String selector) {
        AgentId id = null;

        if (!StringUtil.isEmpty(selector)) {
            // The id is everything after the first '=', trimmed, with one leading and one trailing
            // quote removed. For example, "endpointId = 'abc'" gives "abc". equalIndex > 0 rejects
            // both a missing '=' and one at position 0.
            int equalIndex = selector.indexOf("=");

            if (selector.contains("endpointId") && equalIndex > 0) {
                String endpointId = selector.substring(equalIndex + 1).trim();

                if (endpointId.startsWith("'")) {
                    endpointId = endpointId.substring(1);
                }

                if (endpointId.endsWith("'")) {
                    endpointId = endpointId.substring(0, endpointId.length() - 1);
                }

                // The extracted text is not checked with isAgentId before the id is built.
                id = new AgentId(endpointId);
            }
        }

        return id;
    }

    /**
     * Returns the server id from the given selector, or null if not found.
     */
    static ServerId getServerIdFromSelector(String selector) {
        ServerId id = null;

        if (!StringUtil.isEmpty(selector)) {
            int equalIndex = selector.indexOf("=");

            if (selector.contains("endpointId") && equalIndex > 0) {
                String endpointId = selector.substring(equalIndex + 1).trim();

                if (endpointId.startsWith("'")) {
                    endpointId = endpointId.substring(1);
                }

                if (endpointId.endsWith("'")) {
                    endpointId = endpointId.substring(0, endpointId.length() - 1);
                }

                // Uses the same parsing as getAgentIdFromSelector. The result is not checked with
                // isServerId.
                id = new ServerId(endpointId);
            }
        }

        return id;
    }

    static ServerId getServerIdFromBrokerName(String name) {
        // Broker names must pass isServerId, so "server-1" yields a ServerId and "server-server-1"
        // yields null.
        if (name != null && isServerId(name)) {
            return new ServerId(name);
        }

        return null;
    }

    static RelayId getRelayIdFromBrokerName(String name) {
        if (name != null && isRelayId(name)) {
            return new RelayId(name);
        }

        return null;
    }

    static boolean isClientIdFromServer(String clientId) {
        return serverConnectionPattern.matcher(clientId).matches();
    }

    static boolean isClientIdFromRelay(String clientId) {
        return relayConnectionPattern.matcher(clientId).matches();
    }

    /**
     * Returns the server id from the given client id, or null if not found.
     */
    static ServerId getServerIdFromClientId(String clientId) {
        if (clientId == null) {
            return null;
        }

        Matcher m = serverConnectionPattern.matcher(clientId);

        // Requiring group 2 means "x_server_outbound" matches the pattern but gives null here,
        // while "x_server-7_outbound" gives "server-7". isClientIdFromServer accepts both.
        if (m.matches() && m.group(2) != null) {
            return new ServerId(m.group(1));
        }

        return null;
    }

    /**
     * Returns the relay id from the given client id, or null if not found.
     */
    static RelayId getRelayIdFromClientId(String clientId) {
        if (clientId == null) {
            return null;
        }

        Matcher m = relayConnectionPattern.matcher(clientId);

        if (m.matches()) {
            return new RelayId(m.group(1));
        }

        return null;
    }


    static Destination getAgentTopicConsumerAdvisoryTopic() {
        // This is the advisory topic on which the broker reports consumers added to or removed
        // from the agentTopic topic.
        return AdvisorySupport.getConsumerAdvisoryTopic(new ActiveMQTopic("agentTopic"));
    }

    static Destination getConnectionAdvisoryTopic() {
        return AdvisorySupport.getConnectionAdvisoryTopic();
    }

    static Destination getNetworkBridgeAdvisoryTopic() {
        return AdvisorySupport.getNetworkBridgeAdvisoryTopic();
    }

    static Destination getRelayedAgentQueue() {
        return new ActiveMQQueue("relayedAgentQueue");
    }

    static Destination getRelayMsgQueue() {
        return new ActiveMQQueue("relayMsgQueue");
    }


    /**
     * Example: "server-7" passes, "server-agentRelay-1" fails the relay-prefix check, and any
     * string over 64 characters fails.
     */
    static boolean isServerId(String s) {
        // Reject ids that contain the prefix more than once, such as:
        //
        //   server-server-...
        return (s != null
                && s.startsWith(serverPrefix)
                && s.length() <= 64
                && s.indexOf(serverPrefix, serverPrefix.length()) == -1
                && !s.contains(relayPrefix));
    }

    static boolean isRelayId(String s) {
        return (s != null
                && s.startsWith(relayPrefix)
                && s.length() <= 64
                && s.indexOf(relayPrefix, relayPrefix.length()) == -1
                && !s.contains(serverPrefix));
    }

    /**
     * Agent ids need no prefix, but they may contain neither prefix. This keeps the agent, server
     * and relay id forms disjoint.
     */
    static boolean isAgentId(String s) {
        return (s != null
                && s.length() <= 64
                && !s.contains(serverPrefix)
                && !s.contains(relayPrefix));
    }


    /**
     * Throwing, on top of the constructor being private, blocks instantiation even through
     * reflection.
     */
    private Naming() {
        throw new UnsupportedOperationException();
    }
}
