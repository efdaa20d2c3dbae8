package com.torrotix.air.agentrelay;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls for a shutdown file on its own thread; once the file appears or the thread is interrupted,
 * the file is deleted and the service is stopped.
 */
public class ShutdownMonitor
    extends Thread {
    /*------------------------------------------------------------------------*
     * Attributes
     *------------------------------------------------------------------------*/
    private static final Logger log = LoggerFactory.getLogger(ShutdownMonitor.class);
    
    /**
     * The file that is checked for existence (to trigger the shutdown process).
     */
    private final File          shutdownFile;
    
    /**
     * The service to be stopped as a result of the shutdown file being located.
     */
    private final Service       stopService;
    
    /**
     * The number of milliseconds between each check (minimum of 500 
     * milliseconds).
     */
    private final long          millisBetweenChecks;

    /*------------------------------------------------------------------------*
     * Constructors
     *------------------------------------------------------------------------*/
    
    /**
     * Constructor to establish the file to check for existence before shutting 
     * down.
     * 
     * @param  shutdownFile       a {@link File} that is checked for 
     *                            existence. If non-null and found on 
     *                            disk, the process is shutdown.
     * 
     * @throws IllegalStateException
     */
    public ShutdownMonitor(final File shutdownFile, final Service stopService,
            final long millisBetweenChecks) 
            throws IllegalStateException {
        super();
        
        if (shutdownFile == null) {
            // A null object passed in for shutdownFile is an error.
            throw new IllegalStateException("A non-null shutdownFile must be associated with this ShutdownMonitor.");
        }
        if (stopService == null) {
            // A null service is an error.
            throw new IllegalStateException("A service must be provided to be stopped.");
        }
        if (millisBetweenChecks < 500) {
            // The minimum for the time between checks is 500 ms.
            throw new IllegalStateException("millisBetweenChecks must be at least 500 ms.");            
        }
        
        this.shutdownFile = shutdownFile;
        this.stopService = stopService;
        this.millisBetweenChecks = millisBetweenChecks;
    }
    
    /*------------------------------------------------------------------------*
     * Thread overrides
     *------------------------------------------------------------------------*/
    
    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        log.info("ShutdownMonitor enabled.");

        // Clear the existing shutdown file if it exists.
        clearExistingShutdownFile();
        
        // The finally block runs even after the catch returns, so any exception thrown while
        // waiting still deletes the file and stops the service. Interruption never reaches this
        // catch, because waitForShutdownRequest handles it.
        try {
            // Wait for the shutdown file to appear or to be interrupted.
            waitForShutdownRequest();
        } catch (final Exception e) {
            log.error(e.getMessage());
            return;
        } finally {
            // Do not allow a request to shutdown to persist between executions.
            clearExistingShutdownFile();
            
            // Stop the stop service.
            this.stopService.stop();

            log.info("ShutdownMonitor completed.");
        }
    }
    
    /*------------------------------------------------------------------------*
     * Protected methods
     *------------------------------------------------------------------------*/

    /**
     * Delete the existing shutdown file.
     */
    protected void clearExistingShutdownFile() {
        // delete() returns false when the file is absent, so nothing is logged unless a file was
        // actually removed.
        if (this.shutdownFile.delete()) {
            if (log.isInfoEnabled()) {
                log.info("Successfully deleted existing shutdown file '" + 
                        this.shutdownFile.getAbsolutePath() + "'.");
            }
        }
    }

    /**
     * Method to wait for a {@link File} to exist or for the thread to be
     * interrupted.
     */
    protected void waitForShutdownRequest() {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Waiting " + this.millisBetweenChecks +
                        " ms for the existence of '" +
                        this.shutdownFile.getAbsolutePath() + "'.");
            }
            
            // Check for the file's existence every millisBetweenChecks ms.
            while (!this.shutdownFile.exists() && !this.interrupted()) {
                // The file is noticed up to one interval after it appears, for example up to 500
                // ms at the minimum setting.
                Thread.sleep(this.millisBetweenChecks);
            }
        } catch (final InterruptedException e) {
            // Interruption ends the wait like a shutdown request, so run() still stops the
            // service.
            if (log.isWarnEnabled()) {
                log.warn("Thread " + this.getName() + " has been interrupted.");
            }
        }
    }

    /*------------------------------------------------------------------------*
     * Object overrides
     *------------------------------------------------------------------------*/
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "ShutdownMonitor";
    }
}
