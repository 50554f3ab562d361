/*
 * Defines the status lifecycle of production bundles: which statuses each status may move to, and
 * four groups that sort statuses into work, test, rejected and final. NEW runs through SCHEDULED,
 * GENERATING and GENERATED to TEST, and any of these may go to REJECTED, which has no way out.
 * From TEST a bundle reaches ACCEPTED. After that it moves among ACCEPTED, PRODUCTION, ERROR and
 * DEPRECATED, but never back to the earlier statuses or to REJECTED.
 */
package de.welreren.rs.workspace.service.production;

import de.welreren.rs.workspace.api.RSProductionBundleStatus;
import de.welreren.rs.workspace.service.AbstractWorkFlow;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProductionBundleWorkFlow extends AbstractWorkFlow<RSProductionBundleStatus> {

    private final Set<RSProductionBundleStatus> workSet;
    private final Set<RSProductionBundleStatus> rejectedSet;
    private final Set<RSProductionBundleStatus> testSet;
    private final Set<RSProductionBundleStatus> finalSet;

    /**
     * Each status named here lands in exactly one group, and the final fields are filled only in
     * this constructor.
     */
    public ProductionBundleWorkFlow() {
        this.workSet = new HashSet<>();
        this.workSet.add(RSProductionBundleStatus.NEW);
        this.workSet.add(RSProductionBundleStatus.SCHEDULED);
        this.workSet.add(RSProductionBundleStatus.GENERATING);
        this.workSet.add(RSProductionBundleStatus.GENERATED);
        this.rejectedSet = new HashSet<>();
        this.rejectedSet.add(RSProductionBundleStatus.REJECTED);
        this.testSet = new HashSet<>();
        this.testSet.add(RSProductionBundleStatus.TEST);
        this.finalSet = new HashSet<>();
        this.finalSet.add(RSProductionBundleStatus.ACCEPTED);
        this.finalSet.add(RSProductionBundleStatus.PRODUCTION);
        this.finalSet.add(RSProductionBundleStatus.ERROR);
        this.finalSet.add(RSProductionBundleStatus.DEPRECATED);
    }

    /**
     * Uses set membership, so any status outside the group, null included, gives false. REJECTED
     * is not final here, even though it has no outgoing transition.
     */
    public boolean isFinalStatus(RSProductionBundleStatus aStatus) {
        return this.finalSet.contains(aStatus);
    }

    public boolean isWorkStatus(RSProductionBundleStatus aStatus) {
        return this.workSet.contains(aStatus);
    }

    public boolean isTestStatus(RSProductionBundleStatus aStatus) {
        return this.testSet.contains(aStatus);
    }

    public boolean isRejectedStatus(RSProductionBundleStatus aStatus) {
        return this.rejectedSet.contains(aStatus);
    }

    /**
     * Maps each status to its allowed targets. DEPRECATED is entered only from ACCEPTED, and ERROR
     * returns only to ACCEPTED. For example, a bundle in ERROR must go back to ACCEPTED before it
     * can reach PRODUCTION again.
     */
    @Override
    protected void initTransitions(Map<RSProductionBundleStatus, Set<RSProductionBundleStatus>> aTransitions) {
        aTransitions.put(RSProductionBundleStatus.NEW,
                new TargetSet(new RSProductionBundleStatus[] { RSProductionBundleStatus.SCHEDULED, RSProductionBundleStatus.REJECTED }));

        aTransitions.put(RSProductionBundleStatus.SCHEDULED,
                new TargetSet(new RSProductionBundleStatus[] { RSProductionBundleStatus.GENERATING, RSProductionBundleStatus.REJECTED }));

        aTransitions.put(RSProductionBundleStatus.GENERATING,
                new TargetSet(new RSProductionBundleStatus[] { RSProductionBundleStatus.GENERATED, RSProductionBundleStatus.REJECTED }));

        aTransitions.put(RSProductionBundleStatus.GENERATED,
                new TargetSet(new RSProductionBundleStatus[] { RSProductionBundleStatus.TEST, RSProductionBundleStatus.REJECTED }));

        aTransitions.put(RSProductionBundleStatus.TEST,
                new TargetSet(new RSProductionBundleStatus[] { RSProductionBundleStatus.ACCEPTED, RSProductionBundleStatus.REJECTED }));

        aTransitions.put(RSProductionBundleStatus.ACCEPTED,
                new TargetSet(new RSProductionBundleStatus[] { RSProductionBundleStatus.PRODUCTION, RSProductionBundleStatus.ERROR, RSProductionBundleStatus.DEPRECATED }));

        aTransitions.put(RSProductionBundleStatus.PRODUCTION,
                new TargetSet(new RSProductionBundleStatus[] { RSProductionBundleStatus.ACCEPTED, RSProductionBundleStatus.ERROR }));

        aTransitions.put(RSProductionBundleStatus.ERROR, new TargetSet(new RSProductionBundleStatus[] { RSProductionBundleStatus.ACCEPTED }));
        aTransitions.put(RSProductionBundleStatus.DEPRECATED, new TargetSet(new RSProductionBundleStatus[] { RSProductionBundleStatus.ACCEPTED, RSProductionBundleStatus.ERROR }));

        // An empty target array makes REJECTED a dead end that no transition leaves.
        aTransitions.put(RSProductionBundleStatus.REJECTED, new TargetSet(new RSProductionBundleStatus[0]));
    }

}
