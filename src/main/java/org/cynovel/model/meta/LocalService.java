package org.cynovel.model.meta;

import java.util.Map;

import org.cynovel.model.action.ActionInvocation;
import org.cynovel.model.types.TypeBase;

/**
 * A service that this program offers: each action runs through its executor.
 */
public class LocalService extends Service {

    /**
     * Runs an action: reads the invocation's inputs, then sets its outputs or its failure.
     */
    public interface Executor {
        void execute(ActionInvocation invocation, boolean remote);
    }

    private final Map<String, Executor> executors;

    public LocalService(TypeBase.ServiceType serviceType, String serviceId, Action[] actions,
                        StateVariable[] stateVariables, Map<String, Executor> executors) {
        super(serviceType, serviceId, actions, stateVariables);
        this.executors = executors;
    }

    public Executor getExecutor(Action action) {
        return executors.get(action.name);
    }
}
