package se.branotro.stm.zalrobex.connector.common;

import eu.zalrobex.messaging.PortCallMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jboss.util.Throwables;

import se.branotro.stm.zalrobex.connector.common.logger.ConnectorLogger;
import se.branotro.stm.zalrobex.connector.common.util.Exceptions.ConnectorInitException;
import se.branotro.stm.zalrobex.connector.common.util.PortCallMessageBuilder;
import se.branotro.util.Configuration;

/**
 * Responsible for sending a list of messages to multiple connectors
 * in parallel.
 */
public class SubmissionService {
	private static final Logger LOGGER = ConnectorLogger.getLogger(SubmissionService.class.getCanonicalName());

    /**
     * Both values are in seconds: each connector's task is awaited for 600 s (10 min), and the
     * pool itself gets 720 s (12 min), leaving 2 minutes for the timeout threads to cancel tasks
     * first.
     */
    private static final int SUBMISSION_TIMEOUT = 600;
    private static final int SUBMISSION_SERVICE_TIMEOUT = 720;
    private static final String PROPERTY_NAME_ACTIVE_PREFIXES = "global.stm.activeprefixes";
    private static final String PROPERTY_NAME_GLOBAL_PREFIX = "global";

    private List<ZalroBexConnector> connectors = new ArrayList<>();
    private ExecutorService executorService;

    public SubmissionService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public SubmissionService() {}

    /**
     * Submit the 'updates' from the provided list of updates to the connectors
     * 
     * @param updates List of dto wrapped messages to be submitted
     */
    public void submitUpdates(List<PortCallMessage> updates) {
        long time = System.currentTimeMillis();
        // Only connectors whose future completed within the timeout get an entry. Cancelled or
        // failed ones are absent from the summary.
        ConcurrentHashMap<ZalroBexConnector, Integer> successfulMessages = new ConcurrentHashMap<ZalroBexConnector, Integer>();
        boolean javaSE = false;

        LOGGER.info(String.format("*** Staring submission service. Submitting %d messages to %d connectors",
                updates.size(), connectors.size()));

        // discern execution environment (Java SE, EE, WEB), so we can spawn threads
        // when not on a managed environment
        if(executorService == null) {
            // One thread per connector so all connectors run at once. The minimum of 1 is there
            // because newFixedThreadPool rejects a size of 0.
            executorService = Executors.newFixedThreadPool(Math.max(1, connectors.size()));
            javaSE = true;
        }

        // Will keep track of threads that has the single purpose of timing out underlying tasks
        List<Thread> timeOutThreads = new ArrayList<Thread>();

        for (final ZalroBexConnector connector : connectors) {
            final String connectorDescription = connector.getDescription();

            // Deep clone copy of messages to send to connectors, so no thread can alter
            // data of the original objects.
            List<PortCallMessage> clonedMessages = updates.stream().map(PortCallMessageBuilder::copy).collect(Collectors.toList());

            LOGGER.fine(String.format("Submitting %d updates to '%s'", clonedMessages.size(), connectorDescription));
            final Future<Integer> future = executorService.submit(() -> connector.sendUpdate(clonedMessages));

            // Spawn thread that waits for a Future of the task. If Future does not arrive within specified
            // amount of time, the underlying task will be cancelled.
            // If not on managed environment, this can probably better be done with
            // executorService.invokeAll(List<Callable<T>> tasks)
            Thread timeoutThread = new Thread(() -> {
                try {
                    LOGGER.fine(String.format("Awaiting future for '%s' to come...", connectorDescription));
                    // On timeout, get throws TimeoutException, and cancel(true) then interrupts
                    // the running send.
                    successfulMessages.put(connector, future.get(SUBMISSION_TIMEOUT, TimeUnit.SECONDS));
                    LOGGER.fine("A Future has arrived for " + connectorDescription);
                } catch (Exception e) {
                    LOGGER.severe(String.format("Problem with submitting updates to '%s'. Cancelling submission task...\n%s", connectorDescription, Throwables.toString(e)));
                    future.cancel(true);
                }
            });
            timeOutThreads.add(timeoutThread);
            timeoutThread.start();
        }

        LOGGER.fine(String.format("Ordering shutdown of submission service [%d ms]", System.currentTimeMillis()-time));
        if(javaSE) {
            executorService.shutdown();

            // await termination of the pool
            LOGGER.fine("Awaiting termination of submission service");
            try {
                if(executorService.awaitTermination(SUBMISSION_SERVICE_TIMEOUT, TimeUnit.SECONDS)) {
                    LOGGER.fine(String.format("Submission service was SUCCESSFULLY shutdown [%d ms]", System.currentTimeMillis()-time));
                } else {
                    LOGGER.warning(String.format("Submission service FAILED to shutdown properly [%d ms]:\nisShutdown: %s\nisTerminated: %s\n. Exiting connector...", System.currentTimeMillis()-time, executorService.isShutdown(), executorService.isTerminated()));
                    List<Runnable> stillExecuting = executorService.shutdownNow();
                    LOGGER.warning(String.format("There were still %d tasks running when forced shutdown of executor service was made...", stillExecuting == null ? 0 : stillExecuting.size()));
                }
            } catch (InterruptedException e) {
                LOGGER.warning(String.format("Shut down of submission service was interrupted:\n%s", Throwables.toString(e)));
            }

            LOGGER.fine("Killing timeout threads");
            for(Thread t : timeOutThreads) {
                // A timeout thread still blocked in get is interrupted, which sends it into the
                // catch that cancels its task.
                t.interrupt();
                try {
                    // Waits at most one second per thread.
                    t.join(1000);
                    LOGGER.fine("Timeout thread terminated");
                } catch (InterruptedException e) {
                    LOGGER.warning(Throwables.toString(e));
                }
            }
            // The pool is shut down, so the next submission makes a new one.
            executorService = null;
        }

        // The failed count is every message not counted as sent by the connector, including
        // dry-run skips and invalid messages.
        for (ZalroBexConnector connector : successfulMessages.keySet()) {
            int successfulMessagesSent = successfulMessages.get(connector);
            LOGGER.info(String.format("For connector[%s]:\n\t%d messages were successfully submitted. " +
                            "\n\t%d messages failed to be submitted.", connector.getDescription(),
                    successfulMessagesSent, updates.size() - successfulMessagesSent));
        }

        LOGGER.info(String.format("*** EXITING submission service. Attempted to submit %d messages to %d connectors [%d ms]",
                updates.size(), connectors.size(), System.currentTimeMillis()-time));
    }



    /**
     *
     * Adds a connector to the service
     *
     * @param connector The connector to add
     */
    public void addConnector(ZalroBexConnector connector) {
        this.connectors.add(connector);
    }

    /**
     * @return the connectors this run will use
     */
    public List<ZalroBexConnector> getConnectors() {
        return connectors;
    }


    /**
     * Adds a connector for each active prefix, rebasing the configuration per prefix
     * @param configuration
     */

    public void addConnectors(Configuration configuration) {
        String prefixes = configuration.getString(PROPERTY_NAME_ACTIVE_PREFIXES, "");

        LOGGER.info(String.format("Adding connectors to SubmissionService. Prefixes read: %s", prefixes));
        // Spaces are removed before splitting, so "a, b" yields the prefixes "a" and "b".
        List<String> prefixList = prefixes.isBlank() ? List.of() : Arrays.asList(prefixes.replace(" ", "").split(","));
        LOGGER.fine(String.format("Prefixes tokensized to "));
        for(String prefix : prefixList) {
            LOGGER.finest(String.format("prefix: '%s'",prefix));
        }

        if (prefixList.size() == 0) {
            LOGGER.severe(String.format("No enabled connector prefixes found in config file (expected config key '%s')", PROPERTY_NAME_ACTIVE_PREFIXES));
            return;
        }

        for(String prefix : prefixList){
            LOGGER.info(String.format("Setting up connector with config file prefix %s", prefix));
            Properties properties = configuration.rebase(PROPERTY_NAME_GLOBAL_PREFIX, prefix);
            LOGGER.fine(String.format("Rebased configuration to %s, yielded %d properties:", prefix, properties.size()));
            try {
                // The prefix is also used as the connector's description in log messages.
                ZalroBexConnector connector = new ZalroBexConnector(properties,prefix);
                connectors.add(connector);
            } catch (ConnectorInitException e) {
            	LOGGER.severe(String.format("Failed to init '%s' connector: %s", prefix, e.getMessage()));
            }
        }

        LOGGER.info(String.format("Done. SubmissionService now contains %d connectors.", connectors.size()));
    }
}
