package com.torrotix.air.agentrelay;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts services in the order added and stops them in reverse order. A service whose stop throws
 * is logged and then dropped from both lists.
 */
public class ServiceManager
    implements Service {
    /*------------------------------------------------------------------------*
     * Attributes
     *------------------------------------------------------------------------*/
    private static final Logger         log = LoggerFactory.getLogger(ServiceManager.class);

    /**
     * A list of the services that have not been started.
     */
    private final List<Service>         unstartedServices;

    /**
     * A list of the services that have been started.
     */
    private final List<Service>         startedServices;

    /*------------------------------------------------------------------------*
     * Constructors
     *------------------------------------------------------------------------*/
    
    /**
     * Constructor to establish the defaults for this {@link ServiceManager}.
     * 
     */
    public ServiceManager() {
        this.unstartedServices = new ArrayList<Service>();
        this.startedServices = new ArrayList<Service>();
    }
    
    /*------------------------------------------------------------------------*
     * Public methods
     *------------------------------------------------------------------------*/
    
    /**
     * Add a service to be managed by this manager.
     * 
     * @param  service            an instance of {@link Service} to be
     *                            managed by this manager.
     */
    public synchronized void addService(final Service service) {
        // Duplicates, by equals, are checked against the unstarted list only.
        if (!this.unstartedServices.contains(service)) {
            this.unstartedServices.add(service);
        }
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agentrelay.Service#start()
     */
    @Override
    public synchronized void start() {
        // If a start throws, that service stays at the head of the unstarted list, the exception
        // reaches the caller, and services started before it stay started.
        while (!this.unstartedServices.isEmpty()) {
            final Service service = this.unstartedServices.get(0);
            final String serviceName = service.getClass().getSimpleName();
            log.info(String.format("Starting service '%s'.", serviceName));
            
            // Start the service.
            service.start();

            // Don't forget to add to the startedServices list.
            this.unstartedServices.remove(0);
            // Inserting at the front keeps the list newest first, so stop walks it in reverse
            // start order.
            this.startedServices.add(0, service);
        }
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agentrelay.Service#stop()
     */
    @Override
    public synchronized void stop() {
        while (!this.startedServices.isEmpty()) {
            // Removed before stopping so that a service whose stop throws is not tried again by
            // this loop.
            final Service service = this.startedServices.remove(0);
            final String serviceName = service.getClass().getSimpleName();
            
            try {
                if (log.isInfoEnabled()) {
                    log.info(String.format("Stopping service '%s'.", serviceName));
                }

                // Stop the service.
                service.stop();
                
                // Don't forget to add to the unstartedServices list.
                this.unstartedServices.add(0, service);
            } catch (Throwable t) {
                // Catching Throwable lets the remaining services still stop; the failed one is not
                // put back on the unstarted list.
                if (log.isErrorEnabled()) {
                    log.error(String.format("Error stopping service '%s': %s", serviceName, t), t);
                }
            }
        }
    }
}
