// Stand-in for the host platform (kd.bos): the base of an operation's service plug-in, the class that the host
// runs for an operation of an entity (OperationServiceHelper finds it in the entity's schema, "operations").
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
