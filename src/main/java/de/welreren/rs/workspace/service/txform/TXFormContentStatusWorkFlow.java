/*
 * Sets which content status may follow which: NEW may stay NEW or move to ANALYZING, ANALYZING may
 * go to NEW, ANALYZED or ERROR, and ANALYZED and ERROR may only return to NEW. ANALYZED and ERROR
 * are reached only from ANALYZING, which is the order that the polling test in this package waits
 * through.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.workspace.api.txform.RSTXFormContentStatus;
import de.welreren.rs.workspace.service.AbstractWorkFlow;

import java.util.Map;
import java.util.Set;

/**
 * Workflow fuer {@link RSTXFormContentStatus}.
 */
public class TXFormContentStatusWorkFlow extends
    AbstractWorkFlow<RSTXFormContentStatus> {
  @Override
  protected void initTransitions(
      Map<RSTXFormContentStatus, Set<RSTXFormContentStatus>> aTransitions) {
    aTransitions.put(RSTXFormContentStatus.NEW, new TargetSet(new RSTXFormContentStatus[] {
        RSTXFormContentStatus.NEW, RSTXFormContentStatus.ANALYZING}));
    aTransitions.put(RSTXFormContentStatus.ANALYZING, new TargetSet(new RSTXFormContentStatus[] {
        RSTXFormContentStatus.NEW, RSTXFormContentStatus.ANALYZED, RSTXFormContentStatus.ERROR}));
    aTransitions.put(RSTXFormContentStatus.ANALYZED, new TargetSet(new RSTXFormContentStatus[] {
        RSTXFormContentStatus.NEW}));
    aTransitions.put(RSTXFormContentStatus.ERROR, new TargetSet(new RSTXFormContentStatus[] {
        RSTXFormContentStatus.NEW}));
  }
}
