/*
 * Connects Camel route steps to the AWS load-balancer provider for the full set of load-balancer
 * operations: creation and deletion, firewalls, attributes, instances, availability zones,
 * subnets, listeners, certificates, health checks and policies. Each override reads the in-message
 * headers as its request parameters and hands the whole header map to a freshly built
 * AWSLoadBalancerProvider. It then places the provider's result in the out-message body. The class
 * keeps no state, and it imposes no order of calls on its methods. Every exception raised inside a
 * method is caught and rethrown as a LoadBalancerException, whose text is an operation-specific
 * prefix followed by the original message.
 */
package com.draritra.cmp.connector.cloud.loadbalancer.customizer.impl;

import com.draritra.cmp.connector.cloud.loadbalancer.component.LoadBalancerException;
import com.draritra.cmp.connector.cloud.loadbalancer.customizer.LoadBalancerCustomizer;
import com.draritra.cmp.connector.cloud.loadbalancer.provider.LoadBalancerProvider;
import com.draritra.cmp.connector.cloud.loadbalancer.provider.impl.AWSLoadBalancerProvider;
import com.draritra.cmp.connector.dto.Firewall;
import com.draritra.cmp.connector.dto.InstanceHealth;
import com.draritra.cmp.connector.dto.KeyValue;
import com.draritra.cmp.connector.dto.LBCookieStickinessPolicy;
import com.draritra.cmp.connector.dto.LBListenerService;
import com.draritra.cmp.connector.dto.LBServiceMonitor;
import com.draritra.cmp.connector.dto.LoadBalancer;
import com.draritra.cmp.connector.dto.LoadBalancerPolicy;
import com.draritra.cmp.connector.dto.SSLCertificate;

import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;

/**
 * Has no fields, and every method builds its own provider, so nothing in this class carries over
 * from one exchange to the next.
 */
public class AWSLoadBalancerCustomizer implements LoadBalancerCustomizer {

    @Override
    public void createLoadBalancer(Exchange exchange) throws Exception {
        try {
            // The provider is created per call rather than held in a field, so each exchange works
            // with its own provider instance.
            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // The entire header map is passed rather than selected keys, so the provider decides
            // which headers are required. A missing or malformed header surfaces as a provider
            // exception, which the catch below rewraps.
            LoadBalancer loadBalancer = loadBalancerProvider.createLoadBalancer(exchange.getIn().getHeaders());
            // Writing through getOut() gives the exchange a separate out message, and this code
            // copies no in headers onto it. Later route steps therefore see the returned
            // LoadBalancer as the body.
            exchange.getOut().setBody(loadBalancer);
        } catch (Exception e) {
            // The LoadBalancerException constructor receives only a string, so the stack trace of
            // e is not attached. If e has no message, string concatenation yields "Failed to
            // create loadbalancer null".
            throw new LoadBalancerException("Failed to create loadbalancer " + e.getMessage());
        }

    }

    @Override
    public void deleteLoadBalancer(Exchange exchange) throws Exception {
        try {
            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // Deletion also yields a LoadBalancer object, which becomes the body in the same way
            // as for creation.
            LoadBalancer loadBalancer = loadBalancerProvider.deleteLoadBalancer(exchange.getIn().getHeaders());
            exchange.getOut().setBody(loadBalancer);
        } catch (Exception e) {
            throw new LoadBalancerException("Failed to delete loadbalancer " + e.getMessage());
        }
    }

    @Override
    public void listLoadBalancers(Exchange exchange) throws Exception {
        try {
            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // The provider's list is set as the body without inspection, so an empty list passes
            // through as an empty body and a null list becomes a null body.
            List<LoadBalancer> loadBalancers = loadBalancerProvider.listLoadBalancers(exchange.getIn().getHeaders());
            exchange.getOut().setBody(loadBalancers);
        } catch (Exception e) {
            throw new LoadBalancerException("Failed to list loadbalancer " + e.getMessage());
        }
    }

    @Override
    public void applyFirewallsToLoadBalancer(Exchange exchange) throws Exception {
        try {
            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // The failure text below speaks of security groups, so the Firewall objects returned
            // here are the groups that the provider reports as applied.
            List<Firewall> firewalls = loadBalancerProvider.applyFirewallsToLoadBalancer(exchange.getIn().getHeaders());
            exchange.getOut().setBody(firewalls);
        } catch (Exception e) {
            throw new LoadBalancerException(
                    "Error occured while applying security groups to load balancer " + e.getMessage());
        }
    }

    @Override
    public void modifyLoadBalancerAttributes(Exchange exchange) throws Exception {

        try {
            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // The keys and values of this map are defined entirely by the provider. This method
            // forwards the map unchanged as the body.
            Map<String, Object> result = loadBalancerProvider
                    .modifyLoadBalancerAttributes(exchange.getIn().getHeaders());
            exchange.getOut().setBody(result);

        } catch (Exception e) {
            throw new LoadBalancerException("Failed to modify loadbalancer attributes " + e.getMessage());
        }

    }

    @Override
    public void registerInstancesWithLoadBalancer(Exchange exchange) throws Exception {

        try {

            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // Registering yields the same List<InstanceHealth> type as deregistering and
            // listInstanceHealth, so downstream steps can handle all three bodies with one code
            // path.
            List<InstanceHealth> instanceHealthList = loadBalancerProvider
                    .registerInstancesWithLoadBalancer(exchange.getIn().getHeaders());
            exchange.getOut().setBody(instanceHealthList);
        } catch (Exception e) {
            throw new LoadBalancerException("Failed to register instances with loadbalancer " + e.getMessage());
        }

    }

    @Override
    public void deregisterInstancesFromLoadBalancer(Exchange exchange) throws Exception {
        try {
            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // The body is the list that the provider returns after deregistration, not a copy of
            // the instances that were requested.
            List<InstanceHealth> instanceHealthList = loadBalancerProvider
                    .deregisterInstancesFromLoadBalancer(exchange.getIn().getHeaders());
            exchange.getOut().setBody(instanceHealthList);
        } catch (Exception e) {
            throw new LoadBalancerException("Failed to deregister instances from loadbalancer " + e.getMessage());
        }

    }

    @Override
    public void enableAvailabilityZonesForLoadBalancer(Exchange exchange) throws Exception {
        try {
            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // Enabling and disabling zones both return List<String>, so the body is a list of zone
            // names whatever the direction of the change.
            List<String> availabiltyZoneList = loadBalancerProvider
                    .enableAvailabilityZonesForLoadBalancer(exchange.getIn().getHeaders());
            exchange.getOut().setBody(availabiltyZoneList);
        } catch (Exception e) {
            throw new LoadBalancerException("Failed to enable availability zones for loadbalancer " + e.getMessage());
        }

    }

    @Override
    public void disableAvailabilityZonesForLoadBalancer(Exchange exchange) throws Exception {

        try {
            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // As in the enable case, any exception, including a runtime one, is turned into a
            // LoadBalancerException carrying only its message text.
            List<String> availabiltyZoneList = loadBalancerProvider
                    .disableAvailabilityZonesForLoadBalancer(exchange.getIn().getHeaders());
            exchange.getOut().setBody(availabiltyZoneList);

        } catch (Exception e) {
            throw new LoadBalancerException("Failed to disable availability zones for loadbalancer " + e.getMessage());
        }
    }

    @Override
    public void associateLoadBalancerToSubnets(Exchange exchange) throws Exception {
        try {
            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // Associating and disassociating subnets both produce a List<String> body, the subnet
            // identifiers that the provider returns.
            List<String> subnetList = loadBalancerProvider
                    .associateLoadBalancerToSubnets(exchange.getIn().getHeaders());
            exchange.getOut().setBody(subnetList);

        } catch (Exception e) {
            throw new LoadBalancerException("Failed to associate subnets to loadbalancer " + e.getMessage());
        }

    }

    @Override
    public void disassociateSubnetsFromLoadBalancer(Exchange exchange) throws Exception {
        try {
            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // The provider's return value is the only output, and nothing from the in message is
            // echoed back into the body.
            List<String> subnetList = loadBalancerProvider
                    .disassociateSubnetsFromLoadBalancer(exchange.getIn().getHeaders());
            exchange.getOut().setBody(subnetList);

        } catch (Exception e) {
            throw new LoadBalancerException("Failed to disassociate subnets from loadbalancer " + e.getMessage());
        }

    }

    @Override
    public void createLoadBalancerListeners(Exchange exchange) throws Exception {
        try {
            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // Each LBListenerService in the returned list becomes part of the body. Deleting
            // listeners below yields the same element type.
            List<LBListenerService> lbListenerServiceList = loadBalancerProvider
                    .createLoadBalancerListeners(exchange.getIn().getHeaders());
            exchange.getOut().setBody(lbListenerServiceList);
        } catch (Exception e) {
            throw new LoadBalancerException("Failed to create loadbalancer listeners " + e.getMessage());
        }

    }

    @Override
    public void deleteLoadBalancerListeners(Exchange exchange) throws Exception {
        try {
            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // The result is placed in the body as returned, with no filtering of the deleted
            // listeners.
            List<LBListenerService> lbListenerServiceList = loadBalancerProvider
                    .deleteLoadBalancerListeners(exchange.getIn().getHeaders());
            exchange.getOut().setBody(lbListenerServiceList);
        } catch (Exception e) {
            throw new LoadBalancerException("Failed to delete loadbalancer listeners " + e.getMessage());
        }

    }

    @Override
    public void setLoadBalancerListenerSSLCertificate(Exchange exchange) throws Exception {
        try {

            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // Both listener-setting operations return Map<String, Object>, whose contents the
            // provider defines.
            Map<String, Object> result = loadBalancerProvider
                    .setLoadBalancerListenerSSLCertificate(exchange.getIn().getHeaders());
            exchange.getOut().setBody(result);

        } catch (Exception e) {
            throw new LoadBalancerException("Failed to set ssl certificate to loadbalancer " + e.getMessage());
        }

    }

    @Override
    public void setLoadBalancerListenerPolicies(Exchange exchange) throws Exception {
        try {

            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // Apart from the provider call and the failure text, this method is identical to
            // setLoadBalancerListenerSSLCertificate.
            Map<String, Object> result = loadBalancerProvider
                    .setLoadBalancerListenerPolicies(exchange.getIn().getHeaders());
            exchange.getOut().setBody(result);

        } catch (Exception e) {
            throw new LoadBalancerException("Failed to set loadbalancer listener loadbalancer " + e.getMessage());
        }

    }

    @Override
    public void configureHealthCheck(Exchange exchange) throws Exception {
        try {

            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // The provider returns a single LBServiceMonitor describing the configured check, and
            // it becomes the body.
            LBServiceMonitor lbServiceMonitor = loadBalancerProvider
                    .configureHealthCheck(exchange.getIn().getHeaders());
            exchange.getOut().setBody(lbServiceMonitor);

        } catch (Exception e) {
            throw new LoadBalancerException("Failed to configure health check on loadbalancer " + e.getMessage());
        }

    }

    @Override
    public void listInstanceHealth(Exchange exchange) throws Exception {
        try {
            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // Listing returns the same List<InstanceHealth> shape as registration, so one consumer
            // can read either result.
            List<InstanceHealth> instanceHealthList = loadBalancerProvider
                    .listInstanceHealth(exchange.getIn().getHeaders());
            exchange.getOut().setBody(instanceHealthList);

        } catch (Exception e) {
            throw new LoadBalancerException("Failed to list instance health on loadbalancer " + e.getMessage());
        }

    }

    @Override
    public void listLoadBalancerPolicyTypes(Exchange exchange) throws Exception {
        try {
            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // Policy types come back as generic KeyValue pairs rather than a dedicated type.
            List<KeyValue> keyValueList = loadBalancerProvider
                    .listLoadBalancerPolicyTypes(exchange.getIn().getHeaders());
            exchange.getOut().setBody(keyValueList);

        } catch (Exception e) {
            throw new LoadBalancerException("Failed to list loadbalancer policy types " + e.getMessage());
        }

    }

    @Override
    public void createLoadBalancerPolicy(Exchange exchange) throws Exception {
        try {
            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // Creation returns a single LoadBalancerPolicy. listLoadBalancerPolicies returns a
            // list of the same type.
            LoadBalancerPolicy loadBalancerPolicy = loadBalancerProvider
                    .createLoadBalancerPolicy(exchange.getIn().getHeaders());
            exchange.getOut().setBody(loadBalancerPolicy);

        } catch (Exception e) {
            throw new LoadBalancerException("Failed to create loadbalancer policy " + e.getMessage());
        }

    }

    @Override
    public void deleteLoadBalancerPolicy(Exchange exchange) throws Exception {

        try {
            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // This result map is typed Map<String, String>, unlike the Map<String, Object> results
            // of the listener and attribute methods, so consumers must not expect non-string
            // values here.
            Map<String, String> result = loadBalancerProvider
                    .deleteLoadBalancerPolicy(exchange.getIn().getHeaders());
            exchange.getOut().setBody(result);

        } catch (Exception e) {
            throw new LoadBalancerException("Failed to delete loadbalancer policy " + e.getMessage());
        }

    }

    @Override
    public void listLoadBalancerPolicies(Exchange exchange) throws Exception {
        try {
            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // The list is set as the body as returned, so an empty policy set gives an empty list
            // body.
            List<LoadBalancerPolicy> loadBalancerPolicies = loadBalancerProvider
                    .listLoadBalancerPolicies(exchange.getIn().getHeaders());
            exchange.getOut().setBody(loadBalancerPolicies);

        } catch (Exception e) {
            throw new LoadBalancerException("Failed to list loadbalancer policies " + e.getMessage());
        }

    }

    @Override
    public void setLoadBalancerPoliciesForBackendServer(Exchange exchange) throws Exception {

        try {
            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // No result is kept and no out body is set. Success is signalled only by the absence
            // of an exception, so a later step must not rely on this method's body.
            loadBalancerProvider.setLoadBalancerPoliciesForBackendServer(exchange.getIn().getHeaders());

        } catch (Exception e) {
            throw new LoadBalancerException("Failed to set loadbalancer policies for backend server " + e.getMessage());
        }
    }

    @Override
    public void createLBCookieStickinessPolicy(Exchange exchange) throws Exception {

        try {
            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // Creation and deletion of a cookie stickiness policy both put an
            // LBCookieStickinessPolicy in the body.
            LBCookieStickinessPolicy lbCookieStickinessPolicy = loadBalancerProvider
                    .createLBCookieStickinessPolicy(exchange.getIn().getHeaders());
            exchange.getOut().setBody(lbCookieStickinessPolicy);

        } catch (Exception e) {
            throw new LoadBalancerException("Failed to create loadbalancer cookie stickiness policy " + e.getMessage());
        }

    }

    @Override
    public void deleteLBCookieStickinessPolicy(Exchange exchange) throws Exception {
        try {
            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // Deletion returns the policy object from the provider rather than a plain status,
            // matching the create call's body type.
            LBCookieStickinessPolicy lbCookieStickinessPolicy = loadBalancerProvider
                    .deleteLBCookieStickinessPolicy(exchange.getIn().getHeaders());
            exchange.getOut().setBody(lbCookieStickinessPolicy);

        } catch (Exception e) {
            throw new LoadBalancerException("Failed to delete loadbalancer cookie stickiness policy " + e.getMessage());
        }

    }

    @Override
    public void uploadServerCertificate(Exchange exchange) throws Exception {
        try {
            LoadBalancerProvider loadBalancerProvider = new AWSLoadBalancerProvider();
            // The certificate details come from the headers through the provider, and the
            // resulting SSLCertificate becomes the body.
            SSLCertificate sslCertificate = loadBalancerProvider
                    .uploadServerCertificate(exchange.getIn().getHeaders());
            exchange.getOut().setBody(sslCertificate);

        } catch (Exception e) {
            // As elsewhere, only the message of the underlying exception survives in the rethrown
            // LoadBalancerException.
            throw new LoadBalancerException("Failed to upload server certificate " + e.getMessage());
        }
    }

}
